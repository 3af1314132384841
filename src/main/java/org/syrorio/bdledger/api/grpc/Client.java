/*
 * Wraps one gRPC channel to a ledger server and exposes its Node, Ledger and Query calls, each in
 * two forms: an asynchronous one that returns a ListenableFuture, and a blocking one with a Sync
 * suffix. The constructor builds the channel once and derives six stubs from it. When a token is
 * given, every stub is replaced by one that sends the token as an authorization header, so all
 * later calls carry it. Each public call logs its arguments, builds a protobuf request through a
 * private helper shared by its async and blocking twins, and on StatusRuntimeException logs the
 * status and returns null. Time-range overloads reduce ZonedDateTime to epoch seconds and use -1
 * to mean an absent bound.
 */
package org.syrorio.bdledger.api.grpc;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.protobuf.ByteString;
import com.google.protobuf.Empty;

import io.grpc.ManagedChannel;
import io.grpc.ManagedChannelBuilder;
import io.grpc.Metadata;
import io.grpc.StatusRuntimeException;
import io.grpc.stub.MetadataUtils;

import java.time.ZonedDateTime;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.syrorio.bdledger.api.grpc.pb.CommonProto.TransactionType;
import org.syrorio.bdledger.api.grpc.pb.LedgerGrpc;
import org.syrorio.bdledger.api.grpc.pb.LedgerProto;
import org.syrorio.bdledger.api.grpc.pb.NodeGrpc;
import org.syrorio.bdledger.api.grpc.pb.NodeProto;
import org.syrorio.bdledger.api.grpc.pb.QueryGrpc;
import org.syrorio.bdledger.api.grpc.pb.QueryProto;
import org.syrorio.bdledger.api.grpc.pb.QueryProto.BlocksRequest.IncludeTransactions;

public class Client {
  /**
   * Shared by all instances; info and warning route every message through it.
   */
  private static final Logger logger = Logger.getLogger(Client.class.getName());

  /**
   * Built in the constructor and closed only by shutdown; all six stubs send over this one
   * channel.
   */
  private ManagedChannel channel;

  /**
   * Each service has a future stub, used by the asynchronous methods, and a blocking stub, used by
   * the Sync methods; all six may be replaced in the constructor by header-attaching versions.
   */
  private NodeGrpc.NodeFutureStub nodeFutureStub;
  private NodeGrpc.NodeBlockingStub nodeBlockingStub;
  private LedgerGrpc.LedgerFutureStub ledgerFutureStub;
  private LedgerGrpc.LedgerBlockingStub ledgerBlockingStub;
  private QueryGrpc.QueryFutureStub queryFutureStub;
  private QueryGrpc.QueryBlockingStub queryBlockingStub;

  /**
   * Connects over plaintext, so no TLS is negotiated, and sends no authorization header.
   */
  public Client(String host, int port) {
    this(ManagedChannelBuilder.forAddress(host, port).usePlaintext(), null);
  }

  /**
   * Connects over plaintext, and every call carries token in the authorization header; a null
   * token behaves like the two-argument constructor.
   */
  public Client(String host, int port, String token) {
    this(ManagedChannelBuilder.forAddress(host, port).usePlaintext(), token);
  }

  /**
   * Taking a builder lets the caller choose transport settings such as TLS. The stubs are created
   * before the token check so that the token branch has plain stubs to wrap.
   */
  public Client(ManagedChannelBuilder<?> channelBuilder, String token) {
    this.channel = channelBuilder.build();
    this.nodeFutureStub = NodeGrpc.newFutureStub(channel);
    this.nodeBlockingStub = NodeGrpc.newBlockingStub(channel);
    this.ledgerFutureStub = LedgerGrpc.newFutureStub(channel);
    this.ledgerBlockingStub = LedgerGrpc.newBlockingStub(channel);
    this.queryFutureStub = QueryGrpc.newFutureStub(channel);
    this.queryBlockingStub = QueryGrpc.newBlockingStub(channel);

    // With no token the plain stubs stay in place and no header is sent.
    if (token != null) {
      // One Metadata instance is shared by all six stubs, and the token is sent exactly as given,
      // so any scheme prefix must already be part of it.
      Metadata fixedHeaders = new Metadata();
      fixedHeaders.put(Metadata.Key.of("authorization", Metadata.ASCII_STRING_MARSHALLER), token);
      // attachHeaders returns a new stub instead of changing the old one, which is why each field
      // is reassigned.
      this.nodeFutureStub = MetadataUtils
              .attachHeaders(this.nodeFutureStub, fixedHeaders);
      this.nodeBlockingStub = MetadataUtils
              .attachHeaders(this.nodeBlockingStub, fixedHeaders);
      this.ledgerFutureStub = MetadataUtils
              .attachHeaders(this.ledgerFutureStub, fixedHeaders);
      this.ledgerBlockingStub = MetadataUtils
              .attachHeaders(this.ledgerBlockingStub, fixedHeaders);
      this.queryFutureStub = MetadataUtils
              .attachHeaders(this.queryFutureStub, fixedHeaders);
      this.queryBlockingStub = MetadataUtils
              .attachHeaders(this.queryBlockingStub, fixedHeaders);
    }
  }

  /**
   * Starts an orderly shutdown and waits at most 5 seconds. The boolean from awaitTermination is
   * discarded, so the method returns the same way whether or not the channel finished, and it
   * never calls shutdownNow.
   */
  public void shutdown() throws InterruptedException {
    channel.shutdown().awaitTermination(5, TimeUnit.SECONDS);
  }

  /**
   * Asks the Node service for its version with an empty request. Server errors arrive through the
   * future, as ExecutionException from get(); the catch returns null only if the stub throws while
   * the call is being started.
   */
  public ListenableFuture<NodeProto.ClientVersionResponse> clientVersion() {
    info("*** clientVersion");
    try {
      return nodeFutureStub.clientVersion(Empty.getDefaultInstance());
    } catch (StatusRuntimeException e) {
      warning("RPC failed: {0}", e.getStatus());
      return null;
    }
  }

  /**
   * Blocks until the server answers; any failure thrown as StatusRuntimeException becomes a logged
   * warning and a null result, so callers must check for null.
   */
  public NodeProto.ClientVersionResponse clientVersionSync() {
    info("*** clientVersionSync");
    try {
      return nodeBlockingStub.clientVersion(Empty.getDefaultInstance());
    } catch (StatusRuntimeException e) {
      warning("RPC failed: {0}", e.getStatus());
      return null;
    }
  }

  /**
   * Requests a ledger named name; the request comes from createLedgerRequest, which
   * createLedgerSync also uses.
   */
  public ListenableFuture<LedgerProto.CreateLedgerResponse> createLedger(String name) {
    info("*** createLedger: name={0}", name);
    try {
      return ledgerFutureStub.createLedger(createLedgerRequest(name));
    } catch (StatusRuntimeException e) {
      warning("RPC failed: {0}", e.getStatus());
      return null;
    }
  }

  public LedgerProto.CreateLedgerResponse createLedgerSync(String name) {
    info("*** createLedgerSync: name={0}", name);
    try {
      return ledgerBlockingStub.createLedger(createLedgerRequest(name));
    } catch (StatusRuntimeException e) {
      warning("RPC failed: {0}", e.getStatus());
      return null;
    }
  }

  /**
   * A null name makes the generated setter throw NullPointerException, which reaches the caller
   * because only StatusRuntimeException is caught.
   */
  private LedgerProto.CreateLedgerRequest createLedgerRequest(String name) {
    return LedgerProto.CreateLedgerRequest.newBuilder()
            .setName(name)
            .build();
  }

  /**
   * Lists the ledgers using an empty request; Test prints the ledger list from this response.
   */
  public ListenableFuture<LedgerProto.GetLedgersResponse> getLedgers() {
    info("*** getLedgers");
    try {
      return ledgerFutureStub.getLedgers(Empty.getDefaultInstance());
    } catch (StatusRuntimeException e) {
      warning("RPC failed: {0}", e.getStatus());
      return null;
    }
  }

  public LedgerProto.GetLedgersResponse getLedgersSync() {
    info("*** getLedgersSync");
    try {
      return ledgerBlockingStub.getLedgers(Empty.getDefaultInstance());
    } catch (StatusRuntimeException e) {
      warning("RPC failed: {0}", e.getStatus());
      return null;
    }
  }

  /**
   * Sends one transaction to the named ledger. from and to are hex text and data is raw bytes; any
   * of the three may be null to leave that field out of the request.
   */
  public ListenableFuture<LedgerProto.SendTransactionResponse> sendTransaction(
          String ledger, TransactionType type, String from, String to, byte[] data) {
    info("*** sendTransaction: ledger={0} type={1} from={2} to={3} data={4}", ledger, type, from, to, data);
    try {
      return ledgerFutureStub.sendTransaction(
              sendTransactionRequest(ledger, type, from, to, data));
    } catch (StatusRuntimeException e) {
      warning("RPC failed: {0}", e.getStatus());
      return null;
    }
  }

  /**
   * Shares sendTransactionRequest with sendTransaction, so both build the same request for the
   * same arguments.
   */
  public LedgerProto.SendTransactionResponse sendTransactionSync(
          String ledger, TransactionType type, String from, String to, byte[] data) {
    info("*** sendTransactionSync: ledger={0} type={1} from={2} to={3} data={4}", ledger, type, from, to, data);
    try {
      return ledgerBlockingStub.sendTransaction(
              sendTransactionRequest(ledger, type, from, to, data));
    } catch (StatusRuntimeException e) {
      warning("RPC failed: {0}", e.getStatus());
      return null;
    }
  }

  /**
   * Builds the nested Transaction first and then wraps it with the ledger name; setTransaction
   * receives the builder and builds it at that point.
   */
  private LedgerProto.SendTransactionRequest sendTransactionRequest(
      String ledger, TransactionType type, String from, String to, byte[] data) {
    LedgerProto.SendTransactionRequest.Transaction.Builder txBuilder =
        LedgerProto.SendTransactionRequest.Transaction.newBuilder()
                .setType(type);
    // from and to pass through Utils.hexStringToByteArray, and ByteString.copyFrom copies the
    // result into the request.
    if (from != null) txBuilder.setFrom(ByteString.copyFrom(Utils.hexStringToByteArray(from)));
    if (to != null) txBuilder.setTo(ByteString.copyFrom(Utils.hexStringToByteArray(to)));
    // data is copied as given, with no hex conversion, unlike from and to.
    if (data != null) txBuilder.setData(ByteString.copyFrom(data));
    return LedgerProto.SendTransactionRequest.newBuilder()
        .setLedger(ledger)
        .setTransaction(txBuilder)
        .build();
  }

  /**
   * Looks up a block by a hash given as hex text; fullTransactions is passed to the server
   * unchanged.
   */
  public ListenableFuture<QueryProto.GetBlockByHashResponse> getBlockByHash(
          String ledger, String hash, boolean fullTransactions) {
    info("*** getBlockByHash: ledger={0} hash={1} fullTransactions={2}", ledger, hash, fullTransactions);
    try {
      return queryFutureStub.getBlockByHash(
          getBlockByHashRequest(ledger, hash, fullTransactions));
    } catch (StatusRuntimeException e) {
      warning("RPC failed: {0}", e.getStatus());
      return null;
    }
  }

  public QueryProto.GetBlockByHashResponse getBlockByHashSync(
          String ledger, String hash, boolean fullTransactions) {
    info("*** getBlockByHashSync: ledger={0} hash={1} fullTransactions={2}", ledger, hash, fullTransactions);
    try {
      return queryBlockingStub.getBlockByHash(
          getBlockByHashRequest(ledger, hash, fullTransactions));
    } catch (StatusRuntimeException e) {
      warning("RPC failed: {0}", e.getStatus());
      return null;
    }
  }

  /**
   * The ledger and the flag are always set; a null hash leaves the hash field unset instead of
   * failing.
   */
  private QueryProto.GetBlockByHashRequest getBlockByHashRequest(
      String ledger, String hash, boolean fullTransactions) {
    QueryProto.GetBlockByHashRequest.Builder reqBuilder =
        QueryProto.GetBlockByHashRequest.newBuilder()
            .setLedger(ledger)
            .setFullTransactions(fullTransactions);
    if (hash != null)
      reqBuilder.setHash(ByteString.copyFrom(Utils.hexStringToByteArray(hash)));
    return reqBuilder.build();
  }

  /**
   * toEpochSecond keeps only whole seconds and drops the zone, so an instant 90.9 seconds after
   * the epoch in any zone becomes 90. With no end given, the end is passed on as -1.
   */
  public ListenableFuture<QueryProto.GetBlocksResponse> getBlocks(
      String ledger, ZonedDateTime startDateTime, IncludeTransactions includeTransactions) {
    return getBlocks(ledger, startDateTime.toEpochSecond(), includeTransactions);
  }

  /**
   * Both bounds become epoch seconds; nothing here checks that the start comes before the end.
   */
  public ListenableFuture<QueryProto.GetBlocksResponse> getBlocks(
      String ledger, ZonedDateTime startDateTime, ZonedDateTime endDateTime, IncludeTransactions includeTransactions) {
    return getBlocks(ledger, startDateTime.toEpochSecond(), endDateTime.toEpochSecond(), includeTransactions);
  }

  /**
   * Blocking counterpart, with the same conversion to seconds and an open end.
   */
  public QueryProto.GetBlocksResponse getBlocksSync(
      String ledger, ZonedDateTime startDateTime, IncludeTransactions includeTransactions) {
    return getBlocksSync(ledger, startDateTime.toEpochSecond(), includeTransactions);
  }

  public QueryProto.GetBlocksResponse getBlocksSync(
      String ledger, ZonedDateTime startDateTime, ZonedDateTime endDateTime, IncludeTransactions includeTransactions) {
    return getBlocksSync(ledger, startDateTime.toEpochSecond(), endDateTime.toEpochSecond(), includeTransactions);
  }

  /**
   * The end is sent as -1, which blocksRequest treats as absent, so only the start limits the
   * range.
   */
  public ListenableFuture<QueryProto.GetBlocksResponse> getBlocks(
          String ledger, long startUnixTime, IncludeTransactions includeTransactions) {
    return getBlocks(ledger, startUnixTime, -1, includeTransactions);
  }

  /**
   * Every asynchronous getBlocks overload ends here. includeTransactions is not logged but is
   * passed on, and a null value is later replaced by NONE.
   */
  public ListenableFuture<QueryProto.GetBlocksResponse> getBlocks(
          String ledger, long startUnixTime, long endUnixTime, IncludeTransactions includeTransactions) {
    info("*** getBlocks: ledger={0} startUnixTime={1} endUnixTime={2}", ledger, startUnixTime, endUnixTime);
    try {
      return queryFutureStub.getBlocks(
              blocksRequest(ledger, startUnixTime, endUnixTime, includeTransactions));
    } catch (StatusRuntimeException e) {
      warning("RPC failed: {0}", e.getStatus());
      return null;
    }
  }

  /**
   * Uses the same -1 end convention as the asynchronous form.
   */
  public QueryProto.GetBlocksResponse getBlocksSync(
          String ledger, long startUnixTime, IncludeTransactions includeTransactions) {
    return getBlocksSync(ledger, startUnixTime, -1, includeTransactions);
  }

  /**
   * Every getBlocksSync overload ends here; a failure gives null after a warning.
   */
  public QueryProto.GetBlocksResponse getBlocksSync(
          String ledger, long startUnixTime, long endUnixTime, IncludeTransactions includeTransactions) {
    info("*** getBlocksSync: ledger={0} startUnixTime={1} endUnixTime={2}", ledger, startUnixTime, endUnixTime);
    try {
      return queryBlockingStub.getBlocks(
              blocksRequest(ledger, startUnixTime, endUnixTime, includeTransactions));
    } catch (StatusRuntimeException e) {
      warning("RPC failed: {0}", e.getStatus());
      return null;
    }
  }

  /**
   * Counts blocks across the whole ledger. blocksRequest gets -1 for both bounds and null for
   * includeTransactions, so the request carries only the ledger name and NONE.
   */
  public ListenableFuture<QueryProto.CountBlocksResponse> countBlocks(
      String ledger) {
    info("*** blockNumber: ledger={0}", ledger);
    try {
      return queryFutureStub.countBlocks(blocksRequest(ledger, -1, -1, null));
    } catch (StatusRuntimeException e) {
      warning("RPC failed: {0}", e.getStatus());
      return null;
    }
  }

  public QueryProto.CountBlocksResponse countBlocksSync(
      String ledger) {
    info("*** blockNumberSync: ledger={0}", ledger);
    try {
      return queryBlockingStub.countBlocks(blocksRequest(ledger, -1, -1, null));
    } catch (StatusRuntimeException e) {
      warning("RPC failed: {0}", e.getStatus());
      return null;
    }
  }

  /**
   * -1 is the marker for an absent bound, so a timestamp of exactly -1 cannot be requested, while
   * 0 and other negatives are sent. For example, start 100 with end -1 gives a request with
   * startTimestamp 100 and no endTimestamp.
   */
  private QueryProto.BlocksRequest blocksRequest(
          String ledger, long startTimestamp, long endTimestamp, IncludeTransactions includeTransactions) {
    QueryProto.BlocksRequest.Builder reqBuilder =
        QueryProto.BlocksRequest.newBuilder().setLedger(ledger);
    if (startTimestamp != -1) reqBuilder.setStartTimestamp(startTimestamp);
    if (endTimestamp != -1) reqBuilder.setEndTimestamp(endTimestamp);
    // Replacing null with NONE lets countBlocks and other callers pass null; the generated setter
    // would otherwise reject it.
    if (includeTransactions == null)
      includeTransactions = IncludeTransactions.NONE;
    reqBuilder.setIncludeTransactions(includeTransactions);
    return reqBuilder.build();
  }

  /**
   * Looks up one transaction by its hex hash; the asynchronous and blocking forms share
   * getTransactionByHashRequest.
   */
  public ListenableFuture<QueryProto.GetTransactionByHashResponse> getTransactionByHash(
          String ledger, String hash) {
    info("*** getTransactionByHash: ledger={0} hash={1}", ledger, hash);
    try {
      return queryFutureStub.getTransactionByHash(getTransactionByHashRequest(ledger, hash));
    } catch (StatusRuntimeException e) {
      warning("RPC failed: {0}", e.getStatus());
      return null;
    }
  }

  public QueryProto.GetTransactionByHashResponse getTransactionByHashSync(
          String ledger, String hash) {
    info("*** getTransactionByHashSync: ledger={0} hash={1}", ledger, hash);
    try {
      return queryBlockingStub.getTransactionByHash(getTransactionByHashRequest(ledger, hash));
    } catch (StatusRuntimeException e) {
      warning("RPC failed: {0}", e.getStatus());
      return null;
    }
  }

  /**
   * A null hash leaves the field unset, so the server receives only the ledger name.
   */
  private QueryProto.GetTransactionByHashRequest getTransactionByHashRequest(
      String ledger, String hash) {
    QueryProto.GetTransactionByHashRequest.Builder reqBuilder =
        QueryProto.GetTransactionByHashRequest.newBuilder().setLedger(ledger);
    if (hash != null)
      reqBuilder.setHash(ByteString.copyFrom(Utils.hexStringToByteArray(hash)));
    return reqBuilder.build();
  }

  /**
   * Identifies a transaction by the hex hash of its block and its position in that block.
   */
  public ListenableFuture<QueryProto.GetTransactionByBlockHashAndIndexResponse> getTransactionByBlockHashAndIndex(
          String ledger, String blockHash, int index) {
    info("*** getTransactionByBlockHashAndIndex: ledger={0} blockHash={1} index={2}", ledger, blockHash, index);
    try {
      return queryFutureStub.getTransactionByBlockHashAndIndex(
          getTransactionByBlockHashAndIndexRequest(ledger, blockHash, index));
    } catch (StatusRuntimeException e) {
      warning("RPC failed: {0}", e.getStatus());
      return null;
    }
  }

  public QueryProto.GetTransactionByBlockHashAndIndexResponse getTransactionByBlockHashAndIndexSync(
          String ledger, String blockHash, int index) {
    info("*** getTransactionByBlockHashAndIndexSync: ledger={0} blockHash={1} index={2}", ledger, blockHash, index);
    try {
      return queryBlockingStub.getTransactionByBlockHashAndIndex(
          getTransactionByBlockHashAndIndexRequest(ledger, blockHash, index));
    } catch (StatusRuntimeException e) {
      warning("RPC failed: {0}", e.getStatus());
      return null;
    }
  }

  /**
   * index is always set and is not range-checked here, so negative or too-large values reach the
   * server unchanged.
   */
  private QueryProto.GetTransactionByBlockHashAndIndexRequest getTransactionByBlockHashAndIndexRequest(
      String ledger, String blockHash, int index) {
    QueryProto.GetTransactionByBlockHashAndIndexRequest.Builder reqBuilder =
        QueryProto.GetTransactionByBlockHashAndIndexRequest.newBuilder()
            .setLedger(ledger)
            .setIndex(index);
    if (blockHash != null)
      reqBuilder.setBlockHash(ByteString.copyFrom(Utils.hexStringToByteArray(blockHash)));
    return reqBuilder.build();
  }

  /**
   * Converts to epoch seconds and delegates, like the getBlocks overloads; transaction queries
   * have no includeTransactions option.
   */
  public ListenableFuture<QueryProto.GetTransactionsResponse> getTransactions(
          String ledger, ZonedDateTime startDateTime) {
    return getTransactions(ledger, startDateTime.toEpochSecond());
  }

  public ListenableFuture<QueryProto.GetTransactionsResponse> getTransactions(
      String ledger, ZonedDateTime startDateTime, ZonedDateTime endDateTime) {
    return getTransactions(ledger, startDateTime.toEpochSecond(), endDateTime.toEpochSecond());
  }

  public QueryProto.GetTransactionsResponse getTransactionsSync(
          String ledger, ZonedDateTime startDateTime) {
    return getTransactionsSync(ledger, startDateTime.toEpochSecond());
  }

  public QueryProto.GetTransactionsResponse getTransactionsSync(
      String ledger, ZonedDateTime startDateTime, ZonedDateTime endDateTime) {
    return getTransactionsSync(ledger, startDateTime.toEpochSecond(), endDateTime.toEpochSecond());
  }

  /**
   * An absent end is passed on as -1.
   */
  public ListenableFuture<QueryProto.GetTransactionsResponse> getTransactions(
          String ledger, long startUnixTime) {
    return getTransactions(ledger, startUnixTime, -1);
  }

  /**
   * Every asynchronous getTransactions overload ends here.
   */
  public ListenableFuture<QueryProto.GetTransactionsResponse> getTransactions(
          String ledger, long startUnixTime, long endUnixTime) {
    info("*** getTransactions: ledger={0} startUnixTime={1} endUnixTime={2}", ledger, startUnixTime, endUnixTime);
    try {
      return queryFutureStub.getTransactions(
              transactionsRequest(ledger, startUnixTime, endUnixTime));
    } catch (StatusRuntimeException e) {
      warning("RPC failed: {0}", e.getStatus());
      return null;
    }
  }

  public QueryProto.GetTransactionsResponse getTransactionsSync(
          String ledger, long startUnixTime) {
    return getTransactionsSync(ledger, startUnixTime, -1);
  }

  /**
   * Every getTransactionsSync overload ends here; a failure gives null after a warning.
   */
  public QueryProto.GetTransactionsResponse getTransactionsSync(
          String ledger, long startUnixTime, long endUnixTime) {
    info("*** getTransactionsSync: ledger={0} startUnixTime={1} endUnixTime={2}", ledger, startUnixTime, endUnixTime);
    try {
      return queryBlockingStub.getTransactions(
              transactionsRequest(ledger, startUnixTime, endUnixTime));
    } catch (StatusRuntimeException e) {
      warning("RPC failed: {0}", e.getStatus());
      return null;
    }
  }

  /**
   * Counts all transactions in the ledger by sending a request with neither time bound.
   */
  public ListenableFuture<QueryProto.CountTransactionsResponse> countTransactions(
          String ledger) {
    info("*** blockNumber: ledger={0}", ledger);
    try {
      return queryFutureStub.countTransactions(transactionsRequest(ledger, -1, -1));
    } catch (StatusRuntimeException e) {
      warning("RPC failed: {0}", e.getStatus());
      return null;
    }
  }

  public QueryProto.CountTransactionsResponse countTransactionsSync(
          String ledger) {
    info("*** blockNumberSync: ledger={0}", ledger);
    try {
      return queryBlockingStub.countTransactions(transactionsRequest(ledger, -1, -1));
    } catch (StatusRuntimeException e) {
      warning("RPC failed: {0}", e.getStatus());
      return null;
    }
  }

  /**
   * Follows the same -1 convention as blocksRequest: a bound equal to -1 is left unset.
   */
  private QueryProto.TransactionsRequest transactionsRequest(
          String ledger, long startTimestamp, long endTimestamp) {
    QueryProto.TransactionsRequest.Builder reqBuilder =
        QueryProto.TransactionsRequest.newBuilder()
            .setLedger(ledger);
    if (startTimestamp != -1) reqBuilder.setStartTimestamp(startTimestamp);
    if (endTimestamp != -1) reqBuilder.setEndTimestamp(endTimestamp);
    return reqBuilder.build();
  }

  /**
   * params fill the {0}, {1} placeholders in msg when the log record is formatted.
   */
  private void info(String msg, Object... params) {
    logger.log(Level.INFO, msg, params);
  }

  /**
   * Called only when an RPC fails, with the gRPC status as its single parameter.
   */
  private void warning(String msg, Object... params) {
    logger.log(Level.WARNING, msg, params);
  }

}
