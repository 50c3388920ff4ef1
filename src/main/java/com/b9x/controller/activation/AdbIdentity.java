/*
 * Creates a 2048-bit RSA key pair and a self-signed X.509 certificate for its public key, built
 * byte by byte from DER tag-length-value pieces. certificate() nests the output of der() and
 * sequence() into a to-be-signed block and signs that block with the private key. It then wraps
 * the signature as a BIT STRING and gives the finished bytes to CertificateFactory to parse.
 */
package com.b9x.controller.activation;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Generates the ADB RSA identity and a self-signed certificate for it.
 */
public final class AdbIdentity {
  public static KeyPair generateKey() throws Exception {
    KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
    generator.initialize(2048);
    return generator.generateKeyPair();
  }

  public static X509Certificate certificate(KeyPair keyPair, long now) throws Exception {
    byte[] algorithm = sequence(new byte[] {}, new byte[] {});
    byte[] name = sequence(der(0x31, sequence(new byte[] {}, der(0x0C, "Binghuan X".getBytes("UTF-8")))));
    // Valid from one day before now (86,400,000 ms) to 315,360,000,000 ms after now, which is
    // 3,650 days.
    byte[] validity = sequence(time(now - 86_400_000L), time(now + 315_360_000_000L));
    // The fields go in this order: an explicit [0] version holding 2, then a positive random
    // serial. The serial is 128 random bits plus one, so it is never zero. Next come the algorithm
    // block, the issuer name and the validity. The same name appears again as subject, and the
    // encoded public key comes last.
    byte[] tbs = sequence(
        der(0xA0, der(0x02, new byte[] {2})),
        der(0x02, new BigInteger(128, new SecureRandom()).add(BigInteger.ONE).toByteArray()),
        algorithm,
        name,
        validity,
        name,
        keyPair.getPublic().getEncoded());
    Signature signature = Signature.getInstance("");
    signature.initSign(keyPair.getPrivate());
    signature.update(tbs);
    byte[] raw = signature.sign();
    // A BIT STRING starts with its count of unused bits, and the zero left in bits[0] marks the
    // signature as whole bytes.
    byte[] bits = new byte[raw.length + 1];
    System.arraycopy(raw, 0, bits, 1, raw.length);
    return (X509Certificate) CertificateFactory.getInstance("")
        .generateCertificate(new ByteArrayInputStream(sequence(tbs, algorithm, der(0x03, bits))));
  }

  private static byte[] time(long millis) throws Exception {
    SimpleDateFormat format = new SimpleDateFormat("", Locale.US);
    format.setTimeZone(TimeZone.getTimeZone("UTC"));
    return der(0x18, format.format(new Date(millis)).getBytes("US-ASCII"));
  }

  private static byte[] sequence(byte[]... values) throws Exception {
    ByteArrayOutputStream content = new ByteArrayOutputStream();
    for (byte[] value : values) content.write(value);
    return der(0x30, content.toByteArray());
  }

  /**
   * Lengths below 128 use the short form; longer ones use 0x81 or 0x82 followed by the length, so
   * 300 becomes 0x82 0x01 0x2C.
   */
  private static byte[] der(int tag, byte[] value) throws Exception {
    ByteArrayOutputStream output = new ByteArrayOutputStream();
    output.write(tag);
    if (value.length < 128) output.write(value.length);
    else if (value.length < 256) { output.write(0x81); output.write(value.length); }
    else { output.write(0x82); output.write(value.length >> 8); output.write(value.length & 0xFF); }
    output.write(value);
    return output.toByteArray();
  }
}
