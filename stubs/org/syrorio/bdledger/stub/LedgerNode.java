/*
 * A stand-in for the ledger node, which can't be had here: a small in-memory server of the Node,
 * Ledger and Query services on 127.0.0.1, for the tests and the example Test. Each transaction is
 * sealed at once into a block of its own. Not the real node.
 *
 * Start: LedgerNode PORT [LEDGER ...]; with -Dledger.token=T it refuses calls without that token.
 */
package org.syrorio.bdledger.stub;

import com.google.protobuf.ByteString;
import com.google.protobuf.Empty;

import io.grpc.Metadata;
import io.grpc.Server;
import io.grpc.ServerCall;
import io.grpc.ServerCallHandler;
import io.grpc.ServerInterceptor;
import io.grpc.Status;
import io.grpc.StatusRuntimeException;
import io.grpc.netty.shaded.io.grpc.netty.NettyServerBuilder;
import io.grpc.stub.StreamObserver;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;
import java.util.stream.Stream;

import org.syrorio.bdledger.api.grpc.pb.CommonProto.Block;
import org.syrorio.bdledger.api.grpc.pb.CommonProto.Transaction;
import org.syrorio.bdledger.api.grpc.pb.LedgerGrpc;
import org.syrorio.bdledger.api.grpc.pb.LedgerProto;
import org.syrorio.bdledger.api.grpc.pb.NodeGrpc;
import org.syrorio.bdledger.api.grpc.pb.NodeProto;
import org.syrorio.bdledger.api.grpc.pb.QueryGrpc;
import org.syrorio.bdledger.api.grpc.pb.QueryProto;
import org.syrorio.bdledger.api.grpc.pb.QueryProto.BlocksRequest.IncludeTransactions;

public class LedgerNode {
  public static final String VERSION = "in-memory stand-in node 1.0";

  private static final Metadata.Key<String> AUTHORIZATION =
      Metadata.Key.of("authorization", Metadata.ASCII_STRING_MARSHALLER);

  // ledger name -> its blocks in chain order, each stored with its transaction hashes and transactions
  private final Map<String, List<Block>> ledgers = new LinkedHashMap<>();

  public static void main(String[] args) throws IOException, InterruptedException {
    start(Integer.parseInt(args[0]), System.getProperty("ledger.token"),
        Arrays.copyOfRange(args, 1, args.length)).awaitTermination();
  }

  /** Serves on 127.0.0.1:port (0 for a free port); token null checks nothing. */
  public static Server start(int port, String token, String... ledgerNames) throws IOException {
    LedgerNode node = new LedgerNode();
    for (String name : ledgerNames) node.ledgers.put(name, new ArrayList<>());
    NettyServerBuilder builder = NettyServerBuilder.forAddress(new InetSocketAddress("127.0.0.1", port))
        .addService(node.new NodeService())
        .addService(node.new LedgerService())
        .addService(node.new QueryService());
    if (token != null) builder.intercept(new ServerInterceptor() {
      @Override
      public <Q, R> ServerCall.Listener<Q> interceptCall(
          ServerCall<Q, R> call, Metadata headers, ServerCallHandler<Q, R> next) {
        if (token.equals(headers.get(AUTHORIZATION))) return next.startCall(call, headers);
        call.close(Status.UNAUTHENTICATED.withDescription("wrong or missing token"), new Metadata());
        return new ServerCall.Listener<Q>() {};
      }
    });
    return builder.build().start();
  }

  private class NodeService extends NodeGrpc.NodeImplBase {
    @Override
    public void clientVersion(Empty req, StreamObserver<NodeProto.ClientVersionResponse> out) {
      answer(out, () -> NodeProto.ClientVersionResponse.newBuilder().setVersion(VERSION).build());
    }
  }

  private class LedgerService extends LedgerGrpc.LedgerImplBase {
    @Override
    public void createLedger(LedgerProto.CreateLedgerRequest req,
                             StreamObserver<LedgerProto.CreateLedgerResponse> out) {
      answer(out, () -> {
        if (req.getName().isEmpty()) throw error(Status.INVALID_ARGUMENT, "empty ledger name");
        if (ledgers.putIfAbsent(req.getName(), new ArrayList<>()) != null)
          throw error(Status.ALREADY_EXISTS, "ledger " + req.getName());
        return LedgerProto.CreateLedgerResponse.newBuilder().setOk(true).build();
      });
    }

    @Override
    public void getLedgers(Empty req, StreamObserver<LedgerProto.GetLedgersResponse> out) {
      answer(out, () -> LedgerProto.GetLedgersResponse.newBuilder().addAllLedgers(ledgers.keySet()).build());
    }

    @Override
    public void sendTransaction(LedgerProto.SendTransactionRequest req,
                                StreamObserver<LedgerProto.SendTransactionResponse> out) {
      answer(out, () -> {
        List<Block> blocks = blocks(req.getLedger());
        LedgerProto.SendTransactionRequest.Transaction sent = req.getTransaction();
        ByteString txHash = sha256(ByteBuffer.allocate(12).putLong(blocks.size()).putInt(sent.getTypeValue()).array(),
            sent.getFrom().toByteArray(), sent.getTo().toByteArray(), sent.getData().toByteArray());
        long timestamp = System.currentTimeMillis() / 1000;
        byte[] parentHash = blocks.isEmpty() ? new byte[0] : blocks.get(blocks.size() - 1).getHash().toByteArray();
        ByteString blockHash = sha256(parentHash, ByteBuffer.allocate(8).putLong(timestamp).array(), txHash.toByteArray());
        blocks.add(Block.newBuilder()
            .setHash(blockHash)
            .setTimestamp(timestamp)
            .addTransactionHashes(txHash)
            .addTransactions(Transaction.newBuilder()
                .setBlockHash(blockHash)
                .setIndex(0)
                .setHash(txHash)
                .setType(sent.getType())
                .setFrom(sent.getFrom())
                .setTo(sent.getTo())
                .setData(sent.getData()))
            .build());
        return LedgerProto.SendTransactionResponse.newBuilder().setHash(txHash).build();
      });
    }
  }

  private class QueryService extends QueryGrpc.QueryImplBase {
    @Override
    public void getBlockByHash(QueryProto.GetBlockByHashRequest req,
                               StreamObserver<QueryProto.GetBlockByHashResponse> out) {
      answer(out, () -> QueryProto.GetBlockByHashResponse.newBuilder()
          .setBlock(view(block(req.getLedger(), req.getHash()),
              req.getFullTransactions() ? IncludeTransactions.FULL : IncludeTransactions.HASH))
          .build());
    }

    @Override
    public void getBlocks(QueryProto.BlocksRequest req, StreamObserver<QueryProto.GetBlocksResponse> out) {
      answer(out, () -> QueryProto.GetBlocksResponse.newBuilder()
          .addAllBlocks(inRange(req.getLedger(), req.getStartTimestamp(), req.getEndTimestamp())
              .map(b -> view(b, req.getIncludeTransactions())).toList())
          .build());
    }

    @Override
    public void countBlocks(QueryProto.BlocksRequest req, StreamObserver<QueryProto.CountBlocksResponse> out) {
      answer(out, () -> QueryProto.CountBlocksResponse.newBuilder()
          .setCount(inRange(req.getLedger(), req.getStartTimestamp(), req.getEndTimestamp()).count())
          .build());
    }

    @Override
    public void getTransactionByHash(QueryProto.GetTransactionByHashRequest req,
                                     StreamObserver<QueryProto.GetTransactionByHashResponse> out) {
      answer(out, () -> QueryProto.GetTransactionByHashResponse.newBuilder()
          .setTransaction(transactions(req.getLedger(), 0, 0)
              .filter(t -> t.getHash().equals(req.getHash()))
              .findFirst().orElseThrow(() -> error(Status.NOT_FOUND, "transaction")))
          .build());
    }

    @Override
    public void getTransactionByBlockHashAndIndex(QueryProto.GetTransactionByBlockHashAndIndexRequest req,
                                                  StreamObserver<QueryProto.GetTransactionByBlockHashAndIndexResponse> out) {
      answer(out, () -> {
        Block block = block(req.getLedger(), req.getBlockHash());
        if (req.getIndex() < 0 || req.getIndex() >= block.getTransactionsCount())
          throw error(Status.NOT_FOUND, "transaction index " + req.getIndex());
        return QueryProto.GetTransactionByBlockHashAndIndexResponse.newBuilder()
            .setTransaction(block.getTransactions(req.getIndex()))
            .build();
      });
    }

    @Override
    public void getTransactions(QueryProto.TransactionsRequest req,
                                StreamObserver<QueryProto.GetTransactionsResponse> out) {
      answer(out, () -> QueryProto.GetTransactionsResponse.newBuilder()
          .addAllTransactions(transactions(req.getLedger(), req.getStartTimestamp(), req.getEndTimestamp()).toList())
          .build());
    }

    @Override
    public void countTransactions(QueryProto.TransactionsRequest req,
                                  StreamObserver<QueryProto.CountTransactionsResponse> out) {
      answer(out, () -> QueryProto.CountTransactionsResponse.newBuilder()
          .setCount(transactions(req.getLedger(), req.getStartTimestamp(), req.getEndTimestamp()).count())
          .build());
    }
  }

  /** Computes the reply under the node's lock; a StatusRuntimeException becomes the call's error. */
  private <T> void answer(StreamObserver<T> out, Supplier<T> reply) {
    T value;
    try {
      synchronized (this) {
        value = reply.get();
      }
    } catch (StatusRuntimeException e) {
      out.onError(e);
      return;
    }
    out.onNext(value);
    out.onCompleted();
  }

  private static StatusRuntimeException error(Status status, String what) {
    return status.withDescription(what).asRuntimeException();
  }

  private List<Block> blocks(String ledger) {
    List<Block> blocks = ledgers.get(ledger);
    if (blocks == null) throw error(Status.NOT_FOUND, "ledger " + ledger);
    return blocks;
  }

  private Block block(String ledger, ByteString hash) {
    return blocks(ledger).stream().filter(b -> b.getHash().equals(hash))
        .findFirst().orElseThrow(() -> error(Status.NOT_FOUND, "block"));
  }

  /** The blocks whose timestamp t has start <= t < end, where an end of 0 means no upper bound. */
  private Stream<Block> inRange(String ledger, long start, long end) {
    return blocks(ledger).stream()
        .filter(b -> b.getTimestamp() >= start && (end == 0 || b.getTimestamp() < end));
  }

  private Stream<Transaction> transactions(String ledger, long start, long end) {
    return inRange(ledger, start, end).flatMap(b -> b.getTransactionsList().stream());
  }

  private static Block view(Block block, IncludeTransactions include) {
    Block.Builder view = block.toBuilder();
    if (include != IncludeTransactions.HASH) view.clearTransactionHashes();
    if (include != IncludeTransactions.FULL) view.clearTransactions();
    return view.build();
  }

  private static ByteString sha256(byte[]... parts) {
    try {
      MessageDigest digest = MessageDigest.getInstance("SHA-256");
      for (byte[] part : parts) digest.update(part);
      return ByteString.copyFrom(digest.digest());
    } catch (NoSuchAlgorithmException e) {
      throw new IllegalStateException(e);
    }
  }
}
