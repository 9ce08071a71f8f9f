package privacy.cert.validation.base

/**
 * Thrown by [com.bytedance.bpea.basics.Cert.validate] when a cert is invalid.
 */
class CertException(message: String?) : Exception(message)
