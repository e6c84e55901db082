/* Stand-in for the trading platform's certificate helper (Registry "CertificateExpert"): reads the
   common name (CN) of a certificate in a key store. */
package com.db.tradingplus.common.services.security;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.List;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;

public class CertificateExpert {

    /** The CN of the certificate stored under alias in the key store file (JKS or PKCS12). */
    public String getCNFromCert(String keystorePath, String password, String alias) {
        try {
            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            InputStream in = new FileInputStream(keystorePath);
            try {
                keyStore.load(in, password == null ? null : password.toCharArray());
            } finally {
                in.close();
            }
            Certificate certificate = keyStore.getCertificate(alias);
            if (!(certificate instanceof X509Certificate)) {
                throw new IllegalArgumentException("No X.509 certificate under alias " + alias + " in " + keystorePath);
            }
            String subject = ((X509Certificate) certificate).getSubjectX500Principal().getName();
            List rdns = new LdapName(subject).getRdns();
            for (int i = rdns.size() - 1; i >= 0; i--) {
                Rdn rdn = (Rdn) rdns.get(i);
                if (rdn.getType().equalsIgnoreCase("CN")) {
                    return rdn.getValue().toString();
                }
            }
            throw new IllegalArgumentException("Certificate " + subject + " has no CN");
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException("Cannot read certificate " + alias + " from " + keystorePath, e);
        }
    }
}
