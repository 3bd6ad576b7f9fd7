/*
 * Declares native entry points: create_new_dns returns a Long handle, which is later passed back
 * to dns_close.
 */
package com.jalmera.dns

class BlockaDnsJNI {
    companion object {
        external fun create_new_dns(
            listen_addr: String,
            dns_ips: String,
            dns_name: String,
            dns_path: String
        ): Long
        external fun dns_close(handle: Long)
        external fun engine_logger(level: String)
    }
}
