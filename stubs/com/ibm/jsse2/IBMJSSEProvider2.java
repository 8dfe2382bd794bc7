/*
 * Stand-in for IBM's JSSE provider, which only IBM's JDK has. It is a java.security.Provider named
 * IBMJSSE2 that serves IbmX509 key and trust manager factories and a TLS SSLContext, each handing
 * on to the JDK's own (SunX509, PKIX and TLS of SunJSSE).
 */
package com.ibm.jsse2;

import java.security.InvalidAlgorithmParameterException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.KeyManagerFactorySpi;
import javax.net.ssl.ManagerFactoryParameters;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLContextSpi;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSessionContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.TrustManagerFactorySpi;

/**
 * Registers three service names under the provider name IBMJSSE2, each mapped to a nested SPI
 * class whose methods forward every call to a JDK factory or context created in that class's
 * constructor.
 */
public class IBMJSSEProvider2 extends Provider {

    private static final long serialVersionUID = 1L;

    public IBMJSSEProvider2() {
        super("IBMJSSE2", "1.0", "Stand-in for the IBM JSSE provider, handing on to the JDK's SunJSSE");
        put("KeyManagerFactory.IbmX509", KeyManagers.class.getName());
        put("TrustManagerFactory.IbmX509", TrustManagers.class.getName());
        // Only these three names are registered, whereas IBM's provider also offers others, such
        // as versioned SSLContext names, so asking this stub for those gives
        // NoSuchAlgorithmException.
        put("SSLContext.TLS", Context.class.getName());
    }

    public static class KeyManagers extends KeyManagerFactorySpi {
        private final KeyManagerFactory jdk;

        public KeyManagers() throws NoSuchAlgorithmException {
            jdk = KeyManagerFactory.getInstance("SunX509");
        }

        @Override
        protected void engineInit(KeyStore ks, char[] password) throws KeyStoreException, NoSuchAlgorithmException,
                UnrecoverableKeyException {
            jdk.init(ks, password);
        }

        @Override
        protected void engineInit(ManagerFactoryParameters spec) throws InvalidAlgorithmParameterException {
            jdk.init(spec);
        }

        @Override
        protected KeyManager[] engineGetKeyManagers() {
            return jdk.getKeyManagers();
        }
    }

    public static class TrustManagers extends TrustManagerFactorySpi {
        private final TrustManagerFactory jdk;

        public TrustManagers() throws NoSuchAlgorithmException {
            jdk = TrustManagerFactory.getInstance("PKIX");
        }

        @Override
        protected void engineInit(KeyStore ks) throws KeyStoreException {
            jdk.init(ks);
        }

        @Override
        protected void engineInit(ManagerFactoryParameters spec) throws InvalidAlgorithmParameterException {
            jdk.init(spec);
        }

        @Override
        protected TrustManager[] engineGetTrustManagers() {
            return jdk.getTrustManagers();
        }
    }

    public static class Context extends SSLContextSpi {
        private final SSLContext jdk;

        public Context() throws NoSuchAlgorithmException, NoSuchProviderException {
            jdk = SSLContext.getInstance("TLS", "SunJSSE");
        }

        @Override
        protected void engineInit(KeyManager[] km, TrustManager[] tm, SecureRandom sr) throws KeyManagementException {
            jdk.init(km, tm, sr);
        }

        @Override
        protected SSLSocketFactory engineGetSocketFactory() {
            return jdk.getSocketFactory();
        }

        @Override
        protected SSLServerSocketFactory engineGetServerSocketFactory() {
            return jdk.getServerSocketFactory();
        }

        @Override
        protected SSLEngine engineCreateSSLEngine() {
            return jdk.createSSLEngine();
        }

        @Override
        protected SSLEngine engineCreateSSLEngine(String host, int port) {
            return jdk.createSSLEngine(host, port);
        }

        @Override
        protected SSLSessionContext engineGetServerSessionContext() {
            return jdk.getServerSessionContext();
        }

        @Override
        protected SSLSessionContext engineGetClientSessionContext() {
            return jdk.getClientSessionContext();
        }
    }
}
