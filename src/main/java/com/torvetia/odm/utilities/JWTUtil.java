package com.torvetia.odm.utilities;

import android.content.Context;

import com.auth0.jwt.JWT;
import com.auth0.jwt.exceptions.JWTDecodeException;
import com.auth0.jwt.interfaces.DecodedJWT;
import com.auth0.jwt.interfaces.Payload;

import java.util.Date;

import nielsen.metersdk.fdl.FDL;

/**
 * Reads the ID token that the web app hands over (JS Token.setToken): decodes it and checks that
 * it is in force (exp and nbf). The app holds no key of the issuer, so the signature is not
 * checked here; the server checks the token when the meter signs in with it.
 */
public class JWTUtil {

    private static final JWTUtil instance = new JWTUtil();

    public static JWTUtil getInstance() {
        return instance;
    }

    private JWTUtil() {
    }

    /**
     * The token's claims, or null when it cannot be decoded, has expired or is not yet valid. The
     * token itself is never logged.
     */
    public Payload decodeAndVerify(final String tag, final Context context, final String token) {
        try {
            final DecodedJWT jwt = JWT.decode(token);
            final Date now = new Date();
            if (jwt.getExpiresAt() != null && !now.before(jwt.getExpiresAt())) {
                FDL.d(tag, "JWT expired at " + jwt.getExpiresAt());
                return null;
            }
            if (jwt.getNotBefore() != null && now.before(jwt.getNotBefore())) {
                FDL.d(tag, "JWT not valid before " + jwt.getNotBefore());
                return null;
            }
            return jwt;
        } catch (JWTDecodeException e) {
            FDL.e(tag, "JWT could not be decoded", e);
            return null;
        }
    }
}
