/*
 * A product known here only by its information blocks, which may be null.
 */
package com.vallario.domain.entities.product

data class Product(val informationBlocks: List<InformationBlock>?)

/**
 * A titled text of a product page, such as "DELIVERY" or "RETURNS".
 */
data class InformationBlock(val title: String?, val content: String?)
