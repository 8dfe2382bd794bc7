/*
 * Bean carrying an SSL certificate for a host name: the key, the certificate, intermediate
 * certificates given as one string or as an array, an optional password, and a flag for requesting
 * client certificates.
 */
package com.ibm.cloudoe.api;

public class SSLCertificatePayload {

        String key;
        String hostname;
        String certificate;
        /**
         * The single string and the array are kept apart; nothing here copies one into the other,
         * so each is set on its own.
         */
        String intermediateCertificate;
        String[] intermediateCertificates;
        String password;
        /**
         * Starts false, so it stays off unless a caller or mapped input sets it.
         */
        boolean requestClientCert = false;

        public String getCertificate() {
        return certificate;
    }

    public String getHostname() {
        return hostname;
    }

    public String getIntermediateCertificate() {
        return intermediateCertificate;
    }

    public String[] getIntermediateCertificates() {
        return intermediateCertificates;
    }

    public String getKey() {
        return key;
    }

    public void setCertificate(String certificate) {
        this.certificate = certificate;
    }

    public void setHostname(String hostname) {
        this.hostname = hostname;
    }

    public void setIntermediateCertificate(String intermediateCertificate) {
        this.intermediateCertificate = intermediateCertificate;
    }

    public void setIntermediateCertificates(String[] intermediateCertificates) {
        this.intermediateCertificates = intermediateCertificates;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getPassword()
    {
        return password;
    }

    public void setPassword(String password)
    {
        this.password = password;
    }

    /**
     * Uses a get prefix on a boolean; Jackson still reads it as the property requestClientCert,
     * matching the setter.
     */
    public boolean getRequestClientCert(){
            return this.requestClientCert;    
        }
        
        public void setRequestClientCert(boolean requestClientCert){
            this.requestClientCert = requestClientCert;
        }

}
