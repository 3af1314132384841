/*
 * Exercises each Client call against the node started by LocalNode, usually in both the
 * future-returning form and the Sync form, and checks the replies against transactions stored
 * through send. Block and transaction hashes travel as hex strings built by hex. Time-range
 * queries take a block's timestamp in epoch seconds, given either as a long or as a UTC
 * ZonedDateTime. The token test starts a separate guarded node on its own port, with three clients
 * that differ only in the token they send.
 */
package org.syrorio.bdledger.api.grpc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.syrorio.bdledger.api.grpc.pb.QueryProto.BlocksRequest.IncludeTransactions.FULL;
import static org.syrorio.bdledger.api.grpc.pb.QueryProto.BlocksRequest.IncludeTransactions.HASH;
import static org.syrorio.bdledger.api.grpc.pb.QueryProto.BlocksRequest.IncludeTransactions.NONE;

import com.google.protobuf.ByteString;

import io.grpc.ManagedChannelBuilder;
import io.grpc.Server;

import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.List;

import org.junit.Test;
import org.syrorio.bdledger.api.grpc.pb.CommonProto.Block;
import org.syrorio.bdledger.api.grpc.pb.CommonProto.Transaction;
import org.syrorio.bdledger.api.grpc.pb.CommonProto.TransactionType;
import org.syrorio.bdledger.api.grpc.pb.QueryProto.GetBlocksResponse;
import org.syrorio.bdledger.stub.LedgerNode;

public class ClientTest extends LocalNode {
  /**
   * Forty hex digits, 20 bytes; getTransactionByHash compares it with the hex of the stored
   * recipient, so it must stay lowercase like HexFormat output.
   */
  private static final String TO = "0123456789abcdef0123456789abcdef01234567";

  /**
   * Fetches the block without full transactions because only its timestamp is needed; the
   * in-memory node stores whole epoch seconds.
   */
  private static long blockTime(Transaction tx) {
    return client.getBlockByHashSync(LEDGER, hex(tx.getBlockHash()), false).getBlock().getTimestamp();
  }

  /**
   * Gives null when no block in the reply has the hash, which lets getBlocksInTimeRange prove that
   * a block was left out.
   */
  private static Block find(GetBlocksResponse blocks, ByteString hash) {
    return blocks.getBlocksList().stream().filter(b -> b.getHash().equals(hash)).findFirst().orElse(null);
  }

  @Test
  public void nodeVersion() throws Exception {
    assertEquals(LedgerNode.VERSION, client.clientVersion().get().getVersion());
    assertEquals(LedgerNode.VERSION, client.clientVersionSync().getVersion());
  }

  @Test
  public void createLedgerThenListIt() throws Exception {
    // Ledgers come back in creation order, LEDGER from node start first; the exact-list check also
    // assumes no other test in this class adds a ledger.
    assertTrue(client.createLedger("created").get().getOk());
    assertEquals(List.of(LEDGER, "created"), client.getLedgers().get().getLedgersList());
  }

  @Test
  public void sendTransaction() throws Exception {
    // Identical payloads must still get distinct hashes, because the node mixes the ledger's
    // current block count into each transaction hash.
    ByteString first = client.sendTransaction(LEDGER, TransactionType.RECORD, FROM, null, DATA).get().getHash();
    ByteString second = client.sendTransactionSync(LEDGER, TransactionType.RECORD, FROM, null, DATA).getHash();
    // 32 bytes is the length of one SHA-256 digest.
    assertEquals(32, first.size());
    assertNotEquals(first, second);
  }

  @Test
  public void getBlockByHash() throws Exception {
    Transaction tx = send(null);
    // With full transactions off, the block carries only transaction hashes; each node block holds
    // exactly the one sent transaction.
    Block hashes = client.getBlockByHash(LEDGER, hex(tx.getBlockHash()), false).get().getBlock();
    assertEquals(List.of(tx.getHash()), hashes.getTransactionHashesList());
    assertEquals(0, hashes.getTransactionsCount());
    // With full transactions on, the stored transaction comes back whole and equals the one
    // fetched by hash.
    Block full = client.getBlockByHashSync(LEDGER, hex(tx.getBlockHash()), true).getBlock();
    assertEquals(List.of(tx), full.getTransactionsList());
  }

  @Test
  public void getBlocksInTimeRange() throws Exception {
    Transaction tx = send(null);
    long t = blockTime(tx);
    // The same second as a UTC date-time; the range from at to at plus one second covers exactly
    // that second because the end is exclusive.
    ZonedDateTime at = Instant.ofEpochSecond(t).atZone(ZoneOffset.UTC);
    // NONE must empty both lists, so the sum of the two counts is zero.
    Block none = find(client.getBlocksSync(LEDGER, t, NONE), tx.getBlockHash());
    assertEquals(0, none.getTransactionHashesCount() + none.getTransactionsCount());
    Block hashes = find(client.getBlocks(LEDGER, at, at.plusSeconds(1), HASH).get(), tx.getBlockHash());
    assertEquals(List.of(tx.getHash()), hashes.getTransactionHashesList());
    assertEquals(List.of(tx), find(client.getBlocksSync(LEDGER, at, FULL), tx.getBlockHash()).getTransactionsList());
    // Ending at t excludes the block stamped t, so find returns null.
    assertNull(find(client.getBlocksSync(LEDGER, 0, t, FULL), tx.getBlockHash()));
  }

  @Test
  public void countBlocks() throws Exception {
    // Each send seals one new block, so the count rises by exactly one, provided no other send
    // runs in between.
    long before = client.countBlocksSync(LEDGER).getCount();
    send(null);
    assertEquals(before + 1, client.countBlocks(LEDGER).get().getCount());
  }

  @Test
  public void getTransactionByHash() {
    // Every field read back must equal what send passed in, with TO filling the recipient.
    Transaction tx = send(TO);
    assertEquals(TransactionType.RECORD, tx.getType());
    assertEquals(FROM, hex(tx.getFrom()));
    assertEquals(TO, hex(tx.getTo()));
    assertArrayEquals(DATA, tx.getData().toByteArray());
  }

  @Test
  public void getTransactionByBlockHashAndIndex() throws Exception {
    Transaction tx = send(null);
    // The only transaction of its block sits at index 0.
    assertEquals(tx, client.getTransactionByBlockHashAndIndex(LEDGER, hex(tx.getBlockHash()), 0).get().getTransaction());
  }

  @Test
  public void getTransactionsInTimeRange() throws Exception {
    Transaction tx = send(null);
    long t = blockTime(tx);
    ZonedDateTime at = Instant.ofEpochSecond(t).atZone(ZoneOffset.UTC);
    assertTrue(client.getTransactionsSync(LEDGER, t).getTransactionsList().contains(tx));
    assertTrue(client.getTransactions(LEDGER, at, at.plusSeconds(1)).get().getTransactionsList().contains(tx));
    // The same exclusive end as for blocks applies: the range 0 to t leaves out transactions
    // stamped t.
    assertFalse(client.getTransactionsSync(LEDGER, 0, t).getTransactionsList().contains(tx));
  }

  @Test
  public void countTransactions() throws Exception {
    long before = client.countTransactions(LEDGER).get().getCount();
    send(null);
    assertEquals(before + 1, client.countTransactionsSync(LEDGER).getCount());
  }

  @Test
  public void token() throws Exception {
    // Port 0 lets the OS pick a free port; this node rejects calls whose authorization header is
    // not "secret".
    Server guarded = LedgerNode.start(0, "secret", LEDGER);
    Client right = new Client("127.0.0.1", guarded.getPort(), "secret");
    // Built from a plaintext channel builder, this client sends the token "wrong".
    Client wrong = new Client(ManagedChannelBuilder.forAddress("127.0.0.1", guarded.getPort()).usePlaintext(), "wrong");
    Client missing = new Client("127.0.0.1", guarded.getPort());
    try {
      assertEquals(LedgerNode.VERSION, right.clientVersion().get().getVersion());
      assertEquals(LedgerNode.VERSION, right.clientVersionSync().getVersion());
      assertEquals(List.of(LEDGER), right.getLedgers().get().getLedgersList());
      assertEquals(List.of(LEDGER), right.getLedgersSync().getLedgersList());
      // The guarded node's ledger is new and empty, so it has no blocks.
      assertEquals(0, right.countBlocks(LEDGER).get().getCount());
      assertEquals(0, right.countBlocksSync(LEDGER).getCount());
      // A rejected call shows up as null from the Sync form.
      assertNull(wrong.clientVersionSync());
      assertNull(missing.clientVersionSync());
    } finally {
      // Runs even after a failed assertion, so no channel or server outlives the test.
      right.shutdown();
      wrong.shutdown();
      missing.shutdown();
      guarded.shutdownNow();
    }
  }
}
