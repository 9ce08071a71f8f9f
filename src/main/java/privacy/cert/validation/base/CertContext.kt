package privacy.cert.validation.base

/**
 * Params that a [com.bytedance.bpea.basics.Cert] is validated against.
 */
interface CertContext
