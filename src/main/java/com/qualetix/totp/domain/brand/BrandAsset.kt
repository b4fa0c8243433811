/*
 * Pairs a lookup key with the name of a resource.
 */
package com.qualetix.totp.domain.brand

data class BrandAsset(val key: String, val resourceName: String)
