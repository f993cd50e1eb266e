package com.solvivo.paymentlinks.models

/**
 * Type annotation marking browser mode values.
 */
@Target(AnnotationTarget.TYPE)
annotation class BrowserMode
