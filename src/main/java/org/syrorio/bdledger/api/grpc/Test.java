/*
 * Runs a manual check against a ledger server: it prints the server version, lists the ledgers,
 * then sends one RECORD transaction and prints the returned hash as hex. Each step uses the
 * asynchronous API and blocks on get(), so the steps run strictly one after another.
 */
package org.syrorio.bdledger.api.grpc;

import java.util.concurrent.ExecutionException;

import org.syrorio.bdledger.api.grpc.pb.CommonProto;

public class Test {

    /**
     * Name of the ledger the transaction is sent to.
     */
    private static final String ledger = "test";
    /**
     * Payload sent as transaction data; getBytes() encodes it with the platform default charset.
     */
    private static final String data="{\"extraGas\":\"0\",\"totalGas\":\"0\",\"executionGas\":\"0\",\"signature\":\"5bdf84ae2afcf97a28026df658bee6542f052ded155de5474f5e330bce6631c8cffd78303d203442218cd891c19620508d4b038958e85b3deb4c67db4206c3be\",\"costTime\":\"15\",\"arg\":\" [{\\\\\\\"score\\\\\\\":20},{\\\\\\\"score\\\\\\\":20}]\",\"action\":\"main\",\"branch\":\"{\\\\\\\"traceMark\\\\\\\":4096, \\\\\\\"val\\\\\\\":-1}\\\\n{\\\\\\\"traceMark\\\\\\\":4096, \\\\\\\"val\\\\\\\":-1}\\\\n{\\\\\\\"traceMark\\\\\\\":4096, \\\\\\\"val\\\\\\\":0}\\\\n\",\"pubKey\":\"04d1924329f72ced148f6f333fb985ccbaa31b1e3aacf10be5f43d4a4ff5ad88899a005e79e37fc06993e1d66ada8cf8b711cb36f59538bb7d3e39e70fa9360ddd\"}1595402008427 --> ";
    public static void main(String[] args) {
        // Host and port come from the ledger.host and ledger.port system properties, with built-in
        // fallbacks. No token is passed, so no authorization header is sent.
        Client client = new Client(System.getProperty("ledger.host", "203.0.113.10"), Integer.getInteger("ledger.port", 18091));
        try {
            System.out.println(client.clientVersion().get().getVersion());
            client.getLedgers().get().getLedgersList().forEach(System.out::println);
            // Sends from a fixed hex sender with no recipient and the payload above, then turns
            // the bytes of the response hash back into hex for printing.
            String hash = Utils.byteArrayToHexString(client
                    .sendTransaction(ledger, CommonProto.TransactionType.RECORD, "f00dcafef00dcafef00dcafef00dcafef00dcafe", null, data.getBytes())
                    .get().getHash().toByteArray());
            System.out.println(hash);
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        }
    }



}
