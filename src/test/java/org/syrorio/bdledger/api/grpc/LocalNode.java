package org.syrorio.bdledger.api.grpc;

import com.google.protobuf.ByteString;

import io.grpc.Server;

import java.io.IOException;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.syrorio.bdledger.api.grpc.pb.CommonProto.Transaction;
import org.syrorio.bdledger.api.grpc.pb.CommonProto.TransactionType;
import org.syrorio.bdledger.stub.LedgerNode;

/** Starts the stand-in node from stubs/ on a free port of 127.0.0.1, with ledger "test", and a Client on it. */
public abstract class LocalNode {
  static final String LEDGER = "test";
  static final String FROM = "f00dcafef00dcafef00dcafef00dcafef00dcafe";
  static final byte[] DATA = "{\"score\":20}".getBytes();

  static Server node;
  static Client client;

  @BeforeClass
  public static void startNode() throws IOException {
    node = LedgerNode.start(0, null, LEDGER);
    client = new Client("127.0.0.1", node.getPort());
  }

  @AfterClass
  public static void stopNode() throws InterruptedException {
    client.shutdown();
    node.shutdownNow();
  }

  static String hex(ByteString bytes) {
    return Utils.byteArrayToHexString(bytes.toByteArray());
  }

  /** Sends a transaction and returns it as the node stores it. */
  static Transaction send(String to) {
    String hash = hex(client.sendTransactionSync(LEDGER, TransactionType.RECORD, FROM, to, DATA).getHash());
    return client.getTransactionByHashSync(LEDGER, hash).getTransaction();
  }
}
