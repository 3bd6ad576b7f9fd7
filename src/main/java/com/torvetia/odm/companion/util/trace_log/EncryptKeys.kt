/*
 * Holds one PEM-encoded RSA public key as a compile-time constant for the trace log package.
 */
package com.torvetia.odm.companion.util.trace_log

object EncryptKeys {
    /**
     * The raw string has no trimIndent, so the value keeps each line's leading spaces plus the
     * trailing newline and indentation after the END marker.
     */
    const val DataEncryptionRsaPublicKey = """-----BEGIN PUBLIC KEY-----
    MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAmjL/P7VXwcwcM0el051m
    OBF+1rSGFZcFAl3312ZPlWggN2n5hm/1Z4QO0VBDvvv++ExW79PxiKlJUzJd/bE+
    zPlXqrjNjlElSWu314IQj+8pzxYvO83X0o4r/SuBk3mrko0Mh0XmIvcwqHcgVxaK
    DN9VM5UFcqUcsDGBc91QPletWVD5G7XUJFk+hEEDkpp2lGfuVXlz1c7Jgv7GKzEE
    Z6Mf61I02CAvBfbz8cnebOejF39Kv3nxPonu7qbIo0HLlrvVMtggJwo14LFWhvoL
    AlFo++UqW8mzVzcdBYHbHIWwkbagXk6fBhnc3UmyzTf9DC0dqX+bzR1E3nP6G3ia
    WQIDAQAB
    -----END PUBLIC KEY-----
    """
}
