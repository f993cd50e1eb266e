/*
 * A product with an integer quantity, convertible from a ProductDTO.
 */
package com.solvivo.paymentlinks.models

data class Product(
    val name: String,
    val sku: String,
    val quantity: Int,
) {
    /**
     * toInt throws NumberFormatException when amount is not an integer string.
     */
    constructor(productDTO: ProductDTO) : this(
        name = productDTO.name,
        sku = productDTO.sku,
        quantity = productDTO.amount.toInt(),
    )
}
