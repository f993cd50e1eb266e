/*
 * Immutable pairing of a public key string with an environment string.
 */
package com.solvivo.paymentlinks.models

data class ConfigModel (
        val checkoutPublicKey: String,
        val environment: String
    ) {

    override fun hashCode(): Int {
        // Uses the same two fields as the generated equals, so equal configs get equal hashes.
        var result = checkoutPublicKey.hashCode()
        result = 31 * result + environment.hashCode()
        return result
    }
}
