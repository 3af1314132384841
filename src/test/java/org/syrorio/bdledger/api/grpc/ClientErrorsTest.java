/*
 * Checks how Client surfaces the in-memory node's errors: each Sync call here expects null, while
 * the future from countTransactions is expected to fail with the node's NOT_FOUND status.
 */
package org.syrorio.bdledger.api.grpc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import io.grpc.Status;

import java.util.concurrent.ExecutionException;

import org.junit.Test;
import org.syrorio.bdledger.api.grpc.pb.CommonProto.TransactionType;

public class ClientErrorsTest extends LocalNode {
  /**
   * Hex of 32 zero bytes, the same length as the node's SHA-256 hashes.
   */
  private static final String UNKNOWN_HASH = "00".repeat(32);

  @Test
  public void unknownLedger() {
    assertNull(client.sendTransactionSync("missing", TransactionType.RECORD, FROM, null, DATA));
    // Status.fromThrowable searches the cause chain, so it reaches the gRPC status wrapped inside
    // the ExecutionException.
    ExecutionException e = assertThrows(ExecutionException.class, () -> client.countTransactions("missing").get());
    assertEquals(Status.Code.NOT_FOUND, Status.fromThrowable(e).getCode());
  }

  @Test
  public void ledgerNameThatExists() {
    // LEDGER already exists from node start, so the node refuses to create it again.
    assertNull(client.createLedgerSync(LEDGER));
  }

  @Test
  public void unknownHash() {
    assertNull(client.getTransactionByHashSync(LEDGER, UNKNOWN_HASH));
    assertNull(client.getBlockByHashSync(LEDGER, UNKNOWN_HASH, true));
  }

  @Test
  public void indexPastTheBlockEnd() {
    // Every block holds its one transaction at index 0, so index 1 is past the end.
    assertNull(client.getTransactionByBlockHashAndIndexSync(LEDGER, hex(send(null).getBlockHash()), 1));
  }
}
