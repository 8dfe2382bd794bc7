/*
 * Groups the SSL certificate commands: uploading a server key and certificates for an organization
 * and hostname, listing an organization's SSL server names, describing a certificate file, showing
 * the certificates held for a hostname, and removing an upload. Each nested command reads
 * positional arguments and options into fields in processOptions. Its execute gets an ACEClient
 * from the runner, checks the server version, then makes one client call and prints the result.
 * File contents go to the server Base64-encoded by loadFileString.
 */
package com.ibm.cloudoe.cmdLine;

import com.ibm.cloudoe.api.ace.ACEClient;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.List;
import java.util.Map;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Options;
import org.apache.commons.codec.binary.Base64;

public class SSLCommands {
    
    /**
     * Reads the whole file into memory and returns its bytes as Base64 text rather than the file's
     * own text, so binary and PEM files pass unchanged; e.g. a 3-byte file yields 4 characters.
     * Read failures propagate as exceptions.
     */
    static String loadFileString(String fileName) throws Exception {
        ByteArrayOutputStream builder = new ByteArrayOutputStream();
        
        int read = -1;
        byte buffer[] = new byte[4096];
        try (BufferedInputStream in = new BufferedInputStream(new FileInputStream(fileName) )) {
            // read returns -1 only at end of file, and only the count actually read is copied from
            // the buffer.
            while ((read = in.read(buffer)) > -1) {
                builder.write(buffer, 0, read);
            }
        }
        return new String(Base64.encodeBase64(builder.toByteArray()));
    }
    
    /**
     * Uploads a private key, a server certificate and an optional intermediate certificate for a
     * hostname or wildcard in an organization.
     */
    public static class AddCertToSSLServer extends Command {
        String organization;
        String hostname;
        String keyFile;
        String certFile;
        String icertFile;

        @Override
        public void addOptions(Options opts) {
            super.addOptions(opts);
            opts.addOption("key", true, "server private key");
            opts.addOption("cert", true, "server certificate");
            opts.addOption("icert", true, "intermediate certificate");
        }

        @Override
        public void execute(CommandRunner runner) throws Exception {
            ACEClient client = runner.getACEClient();
            // The version check comes before any file is read or request sent.
            runner.checkServerVersion(client);
            String key = SSLCommands.loadFileString(this.keyFile);
            String cert = SSLCommands.loadFileString(this.certFile);
            // Without -icert, null is sent as the intermediate certificate.
            String icert = (this.icertFile != null ? SSLCommands.loadFileString(this.icertFile) : null);
            String response = client.addSSLServer(this.organization, this.hostname, key, cert, icert);
            // A null, empty or "{}" reply means success; a reply containing "error" after its
            // first character, e.g. {"error":"..."} where it sits at index 1, goes to stderr and
            // ends the process with status -1; anything else is echoed.
            if (response == null || response.length() == 0 || "{}".equals(response)) {
                System.out.println("OK");
            } else if (response.indexOf("\"error\"") > 0) {
                System.err.println(response);
                System.exit(-1);
            } else {
                System.out.println(response);
            }
        }

        @Override
        public void processOptions(CommandLine cl) {
            // Expects organization then hostname as positional arguments; the key and cert options
            // are required, and every named file must exist on disk before any upload is tried.
            String[] args = cl.getArgs();
            if (args.length < 1) {
                System.out.println("Usage: cloud-cli add-ssl-cert organization hostname -key keyfile -cert certfile [-icert icertfile]");
                CommandRunner.printError("No organization name specified");
            }
            this.organization = args[0];

            if (args.length < 2) {
                System.out.println("Usage: cloud-cli add-ssl-cert organization hostname -key keyfile -cert certfile [-icert icertfile]");
                CommandRunner.printError("No hostname or wildcard specified");
            }
            this.hostname = args[1];

            this.keyFile = cl.getOptionValue("key");
            if (this.keyFile == null) {
                CommandRunner.printError("A private key file must be specified");
            }
            if (!new File(this.keyFile).exists()) {
                    CommandRunner.printError("Invalid private key location " + this.keyFile);
            }
            
            this.certFile = cl.getOptionValue("cert");
            if (this.certFile == null) {
                CommandRunner.printError("A server certificate file must be specified");
            }
            if (!new File(this.certFile).exists()) {
                CommandRunner.printError("Invalid certificate location " + this.certFile);
            }

            this.icertFile = cl.getOptionValue("icert");
            if (this.icertFile != null && !new File(this.icertFile).exists()) {
                CommandRunner.printError("Invalid intermediate certificate location" + this.icertFile);
            }
        }
    }

    /**
     * Lists the SSL server names of one organization; with no argument, a null organization is
     * passed to the client.
     */
    public static class GetSSLServerProfileNames extends Command {
        String orgName;

        @Override
        public void execute(CommandRunner runner) throws Exception {
            ACEClient client = runner.getACEClient();
            runner.checkServerVersion(client);
            Map<String, List<String>> list = client.getSSLServerNames(this.orgName);
            // A null reply is taken to mean an unknown organization or missing permission; an
            // empty map or empty "sslServerNames" list just means none exist.
            if (list == null) {
                CommandRunner.printError("No such organization found, or you do not have permission");
            } else if (list.isEmpty() || list.get("sslServerNames").isEmpty()) {
                System.out.println("No SSL servers found");
            } else {
                for (String nxt : list.get("sslServerNames")) {
                    System.out.println(nxt);
                }
            }
        }

        @Override
        public void processOptions(CommandLine cl) {
            String[] args = cl.getArgs();
            if (args.length > 0) {
                this.orgName = args[0];
            }
        }
    }
    
    /**
     * Sends a local certificate file, Base64-encoded, to the server and prints the description the
     * client returns.
     */
    public static class GetCertFileInfo extends Command {
        String filename;
        
        @Override
        public void execute(CommandRunner runner) throws Exception {
            ACEClient client = runner.getACEClient();
            runner.checkServerVersion(client);
            System.out.println(client.getCertificateInfo(SSLCommands.loadFileString(filename)));
        }

        @Override
        public void processOptions(CommandLine cl) {
            String[] args = cl.getArgs();
            if (args.length < 1) {
                System.out.println("Usage: cloud-cli certtext hostname");
                CommandRunner.printError("No filename specified");
            }
            this.filename = args[0];
        }
    }

    /**
     * Shows the validity dates, subject and issuer of the certificate, and of any intermediate
     * certificate, that the server holds for a hostname.
     */
    public static class GetSSLInfo extends Command {
        String hostname;
        
        @Override
        public void execute(CommandRunner runner) throws Exception {
            ACEClient client = runner.getACEClient();
            runner.checkServerVersion(client);
            Map<String, Object> results = client.getSSLCertificateInfo(this.hostname);
            if (results == null || results.isEmpty()) {
                CommandRunner.printError("No such organization found, or you do not have permission");
            } else {
                System.out.println("Certificate:");
                // The reply nests one map per certificate under "cert" and "intermediate"; the
                // intermediate is printed only when present and non-empty.
                Map<String, Object> certInfo = (Map<String,Object>)results.get("cert");
                printCertificateInfo(certInfo);
                certInfo = (Map<String,Object>)results.get("intermediate");
                if (certInfo != null && !certInfo.isEmpty()) {
                    System.out.println("Intermediate:");
                    printCertificateInfo(certInfo);
                }
            }
        }

        /**
         * Dates appear only when their keys exist; Subject and Issuer are always printed and show
         * "null" when missing.
         */
        private static void printCertificateInfo(Map<String, Object> certInfo) {
            if (certInfo.containsKey("NotBefore")) {
                System.out.println("  NotBefore: " + certInfo.get("NotBefore"));
            }
            if (certInfo.containsKey("NotAfter")) {
                System.out.println("  NotAfter:  " + certInfo.get("NotAfter"));
            }
            System.out.println("  Subject:   " + certInfo.get("Subject"));
            System.out.println("  Issuer:    " + certInfo.get("Issuer"));
        }

        @Override
        public void processOptions(CommandLine cl) {
            String[] args = cl.getArgs();
            if (args.length < 1) {
                System.out.println("Usage: cloud-cli sslinfo hostname");
                CommandRunner.printError("No hostname match specified");
            }
            this.hostname = args[0];
        }
    }

    /**
     * Removes the upload for an organization and hostname; execute itself prints nothing.
     */
    public static class RemoveCertFromSSLServer extends Command {
        String organization;
        String hostname;

        @Override
        public void execute(CommandRunner runner) throws Exception {
            ACEClient client = runner.getACEClient();
            runner.checkServerVersion(client);
            client.removeSSLServer(this.organization, this.hostname);
        }

        @Override
        public void processOptions(CommandLine cl) {
            // Same argument order as the upload command: organization, then hostname.
            String[] args = cl.getArgs();
            if (args.length < 1) {
                System.out.println("Usage: cloud-cli remove-ssl-cert organization hostname");
                CommandRunner.printError("No organization name specified");
            }
            this.organization = args[0];

            if (args.length < 2) {
                System.out.println("Usage: cloud-cli remove-ssl-cert organization hostname");
                CommandRunner.printError("No hostname or wildcard specified");
            }
            this.hostname = args[1];
        }
    }
}
