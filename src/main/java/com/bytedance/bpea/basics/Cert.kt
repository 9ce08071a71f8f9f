package com.bytedance.bpea.basics

import privacy.cert.validation.base.CertContext
import privacy.cert.validation.base.CertException
import org.json.JSONObject

/**
 * Certificate that can be validated and serialized
 *
 */
interface Cert {

    /**
     * Validate cert using params in `certContext`
     *
     * @param certContext
     *      An instance includes cert params
     * @throws CertException
     *      If cert is invalid
     */
    @Throws(CertException::class)
    fun validate(certContext: CertContext)

    /**
     * Token of current cert
     */
    fun certToken(): String?

    /**
     * Type of current cert
     */
    fun certType(): Int

    /**
     * Convert from instance of $Cert to [JSONObject]
     */
    fun toJSON(): JSONObject
}
