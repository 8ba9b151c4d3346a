/*
 * Exercises SignatureVerifier, InstallationId and SdkConfig's locale, with a fresh RSA key pair
 * for each test. Each signature is SHA256withRSA over the exact UTF-8 text, in base64 without line
 * breaks, and the public key is wrapped as a PEM. A v1 answer carries its data as raw JSON with a
 * signature beside it. A v2 answer carries base64 data, marked with encVersion 2, and its
 * signature covers that base64 text.
 */
package com.garvevio.opensdk.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class HelpersTest {
    private static final String DATA = "{\"user_id\":\"10001\",\"session_id\":\"s-1\"}";
    private KeyPair keys;
    private String pem;

    @Before
    public void makeKeys() throws Exception {
        // Gives SdkConfig the Robolectric application, whose files directory and locale the later
        // tests compare against.
        SdkConfig.setAppContext(RuntimeEnvironment.getApplication());
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        // Keys are 2048-bit and made for each test, so no key is shared between tests.
        generator.initialize(2048);
        keys = generator.generateKeyPair();
        // Base64.DEFAULT breaks lines and ends with a newline, which is why the END line follows
        // directly with no separator.
        pem = "-----BEGIN PUBLIC KEY-----\n"
                + Base64.encodeToString(keys.getPublic().getEncoded(), Base64.DEFAULT)
                + "-----END PUBLIC KEY-----";
    }

    private String sign(String text) throws Exception {
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initSign(keys.getPrivate());
        signature.update(text.getBytes(StandardCharsets.UTF_8));
        // NO_WRAP keeps the signature on one line, so it can sit inside a JSON string without
        // escapes.
        return Base64.encodeToString(signature.sign(), Base64.NO_WRAP);
    }

    private static String v1(String data, String signature) {
        // Built by concatenation, so the data is embedded as raw JSON text, exactly the bytes the
        // signature was made over.
        return "{\"code\":200,\"message\":\"success\",\"data\":" + data + ",\"signature\":\"" + signature + "\"}";
    }

    @Test
    public void signedAnswerIsCheckedAgainstThePem() throws Exception {
        String answer = v1(DATA, sign(DATA));

        assertTrue(SignatureVerifier.verifyWithPem(answer, pem));
        // Changing the user id in the data breaks the signature, and an answer without a signature
        // field is refused too.
        assertFalse(SignatureVerifier.verifyWithPem(answer.replace("10001", "10002"), pem));
        assertFalse(SignatureVerifier.verifyWithPem("{\"code\":200,\"message\":\"success\",\"data\":" + DATA + "}", pem));
        // With true, the data is expected back exactly as sent, character for character, not
        // reserialised.
        assertEquals(DATA, SignatureVerifier.extractData(answer, true));
    }

    @Test
    public void encodedPayloadIsCheckedAndDecoded() throws Exception {
        String encoded = Base64.encodeToString(DATA.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
        String signature = sign(encoded);

        // For version 2 the signature covers the base64 text itself, so dropping its first
        // character makes the check fail.
        assertTrue(SignatureVerifier.verifyPayload(encoded, signature, pem, 2));
        assertFalse(SignatureVerifier.verifyPayload(encoded.substring(1), signature, pem, 2));
        // For version 1 the signature covers the plain JSON text.
        assertTrue(SignatureVerifier.verifyPayload(DATA, sign(DATA), pem, 1));
        String v2 = "{\"code\":200,\"data\":\"" + encoded + "\",\"encVersion\":2,\"signature\":\"" + signature + "\"}";
        // extractData decodes the v2 base64 data back to the original JSON.
        assertEquals(DATA, SignatureVerifier.extractData(v2, true));
    }

    @Test
    public void installationIdIsKeptInTheAppsFiles() throws Exception {
        // The cache is cleared before and after the first call, so the second call cannot come
        // from memory and must read the id back from the file.
        ReflectionHelpers.setStaticField(InstallationId.class, "cachedId", null);
        String id = InstallationId.getInstallationId();
        ReflectionHelpers.setStaticField(InstallationId.class, "cachedId", null);

        assertEquals(id, InstallationId.getInstallationId());
        // The id is stored as plain UTF-8 text in this file in the app's files directory.
        File kept = new File(RuntimeEnvironment.getApplication().getFilesDir(), "GARVEVIO_SDK_INSTALLATION");
        assertEquals(id, new String(Files.readAllBytes(kept.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void localeOverrideWinsOverTheAppsLocale() {
        SdkConfig.setLocaleOverride("fr_FR");
        assertEquals("fr_FR", SdkConfig.getLocale());

        // With a null override, the locale falls back to the first locale of the app's
        // configuration, in Locale.toString form such as en_US.
        SdkConfig.setLocaleOverride(null);
        assertEquals(RuntimeEnvironment.getApplication().getResources().getConfiguration().getLocales().get(0).toString(),
                SdkConfig.getLocale());
    }
}
