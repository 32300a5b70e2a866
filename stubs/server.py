#!/usr/bin/env python3
"""Stand-in for the retailer's API, which can't be had here: a small server for the calls that
the app's repositories make. It keeps customers, sessions with their cart ids, addresses and
tokens in memory, checks each request's Hawk header, and answers 401 to an expired or unknown
access token.

    python3 stubs/server.py PORT [SEED.json] [--token-ttl SECONDS]

SEED.json is a list of customers: {"email", "password", "firstName", "lastName", "telephone",
"addresses": [{"line1", "town", "postcode"}]}. Errors are {"error": code}: 2 a bad request,
3 a wrong email or password, 4 an email already taken, 5 an expired or unknown token,
6 an unknown session or account.
"""
import argparse
import base64
import hashlib
import hmac
import json
import re
import secrets
import threading
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

parser = argparse.ArgumentParser()
parser.add_argument("port", type=int)
parser.add_argument("seed", nargs="?")
parser.add_argument("--token-ttl", type=float, default=3600, help="seconds an access token lasts")
parser.add_argument("--hawk-id", default="tessuti-android")
parser.add_argument("--hawk-key", default="tessuti-hawk-key")
args = parser.parse_args()

lock = threading.Lock()
customers = {}  # email -> customer, with its password, addresses and account code
access_tokens = {}  # token -> (email, expiry)
refresh_tokens = {}  # token -> email
sessions = {}  # session id -> {"cartId", "email"}


class Failure(Exception):
    def __init__(self, status, code):
        super().__init__(status)
        self.status, self.code = status, code


def add_customer(data):
    email = (data.get("email") or "").strip().lower()
    if not email:
        raise Failure(400, 2)
    if email in customers:
        raise Failure(409, 4)
    customers[email] = dict(data, email=email, id=secrets.token_hex(4), code=secrets.token_hex(3).upper(),
                            addresses=data.get("addresses", []), registered=True, guest=False)
    return customers[email]


def public(customer):
    fields = ("id", "email", "firstName", "lastName", "telephone", "registered", "guest")
    return dict({k: customer.get(k) for k in fields}, loginSession={"hasAddresses": bool(customer["addresses"])})


def tokens(email):
    access, refresh = secrets.token_urlsafe(16), secrets.token_urlsafe(16)
    access_tokens[access] = (email, time.time() + args.token_ttl)
    refresh_tokens[refresh] = email
    return {"accessToken": access, "refreshToken": refresh}


def signed_in(customer):
    return dict(tokens(customer["email"]), customer=public(customer))


def new_session(email, cart_id=None):
    session_id = secrets.token_hex(6)
    cart_id = cart_id or secrets.token_hex(6)
    sessions[session_id] = {"cartId": cart_id, "email": email}
    return {"sessionId": session_id, "cartId": cart_id}


def register(body, email):
    return 201, signed_in(add_customer(body))


def login(body, email):
    customer = customers.get((body.get("email") or "").lower())
    if not customer or not customer.get("password") or customer["password"] != body.get("password"):
        raise Failure(400, 3)
    return 200, signed_in(customer)


def check_email(body, email):
    return 200, {"exists": (body.get("email") or "").lower() in customers}


def refresh(body, email):
    email = refresh_tokens.pop(body.get("refreshToken"), None)
    if email is None:
        raise Failure(400, 5)
    return 200, tokens(email)


def update_session(body, email):
    session = sessions.get(body.get("sessionId"))
    if session is None:
        return 200, new_session(email, body.get("cartId"))
    session["email"] = email
    if body.get("cartId"):
        session["cartId"] = body["cartId"]
    return 200, {"sessionId": body["sessionId"], "cartId": session["cartId"]}


def transfer_session(body, email):
    """The old session ends; the customer's new one holds its cart."""
    session = sessions.pop(body.get("sessionId"), None)
    if session is None:
        raise Failure(404, 6)
    return 200, new_session(email, session["cartId"])


def addresses(body, email):
    return 200, {"addresses": customers[email]["addresses"]}


def account_page(body, email, host):
    return 200, {"url": "http://%s/account/%s" % (host, customers[email]["code"])}


def load_account(body, email, code):
    if customers[email]["code"] != code:
        raise Failure(404, 6)
    return 200, public(customers[email])


PUBLIC = {("POST", "/customers"): register, ("POST", "/auth/login"): login,
          ("POST", "/auth/check"): check_email, ("POST", "/auth/refresh"): refresh}
CUSTOMER = {("PUT", "/session"): update_session, ("POST", "/session/transfer"): transfer_session,
            ("GET", "/addresses"): addresses}


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        self.answer("GET")

    def do_POST(self):
        self.answer("POST")

    def do_PUT(self):
        self.answer("PUT")

    def answer(self, method):
        length = int(self.headers.get("Content-Length") or 0)
        try:
            body = json.loads(self.rfile.read(length) or b"{}")
            if not self.hawk_valid(method):
                raise Failure(403, 2)
            with lock:
                status, answer = self.route(method, self.path.split("?")[0], body)
        except Failure as failure:
            status, answer = failure.status, {"error": failure.code}
        except ValueError:
            status, answer = 400, {"error": 2}
        data = json.dumps(answer).encode()
        self.send_response(status)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def route(self, method, path, body):
        if (method, path) in PUBLIC:
            return PUBLIC[method, path](body, None)
        email = self.customer()
        if (method, path) in CUSTOMER:
            return CUSTOMER[method, path](body, email)
        if (method, path) == ("GET", "/account/page"):
            return account_page(body, email, self.headers.get("Host"))
        match = re.fullmatch(r"/account/(\w+)", path)
        if method == "GET" and match:
            return load_account(body, email, match.group(1))
        raise Failure(404, 2)

    def customer(self):
        """The email of the access token's customer; a 401 when the token is expired or unknown."""
        token = (self.headers.get("Authorization") or "").removeprefix("Bearer ")
        email, expiry = access_tokens.get(token, (None, 0))
        if email is None or expiry <= time.time():
            access_tokens.pop(token, None)
            raise Failure(401, 5)
        return email

    def hawk_valid(self, method):
        """Hawk 1.0: the id, a timestamp within a minute and the mac over the request's method,
        path and query, host and port."""
        fields = dict(re.findall(r'(\w+)="([^"]*)"', self.headers.get("X-Request-Auth") or ""))
        host, _, port = (self.headers.get("Host") or "").partition(":")
        if fields.get("id") != args.hawk_id or not fields.get("ts", "").isdigit():
            return False
        normalized = "hawk.1.header\n%s\n%s\n%s\n%s\n%s\n%s\n\n\n" % (
            fields["ts"], fields.get("nonce", ""), method, self.path, host.lower(), port or "80")
        mac = base64.b64encode(hmac.new(args.hawk_key.encode(), normalized.encode(), hashlib.sha256).digest())
        return hmac.compare_digest(mac.decode(), fields.get("mac", "")) and abs(time.time() - int(fields["ts"])) < 60


if args.seed:
    with open(args.seed) as seed:
        for entry in json.load(seed):
            add_customer(entry)
server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
print("listening on 127.0.0.1:%d" % args.port, flush=True)
server.serve_forever()
