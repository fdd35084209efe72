/*
 * Opens in-memory databases whose aggregate command has its pipeline rewritten before the backend
 * runs it. openOrCreateDatabase gives each database an overriding handleCommand, and that override
 * calls rewrite with the pipeline and the collection named by the command. rewrite copies the
 * stages one by one, recursing into $facet sub-pipelines and expanding each $setWindowFields into
 * three stages. The collection name is passed down so that the $lookup in the expansion reads the
 * same collection.
 */
package de.ralvoria.bedwars;

import java.util.ArrayList;
import java.util.List;

import de.bwaldvogel.mongo.backend.DatabaseResolver;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;
import de.bwaldvogel.mongo.backend.memory.MemoryDatabase;
import de.bwaldvogel.mongo.bson.Document;
import de.bwaldvogel.mongo.oplog.Oplog;
import io.netty.channel.Channel;

/**
 * The MongoDB storage test's server backend: mongo-java-server's in-memory backend, which lacks the
 * $setWindowFields stage (MongoDB 5.0) that the storage ranks a player with. Each
 * {$setWindowFields: {sortBy: {FIELD: -1|1}, output: {NAME: {$rank: {}}}}} of an aggregation runs as
 * stages that the backend has: NAME is 1 + the number of documents whose FIELD comes before.
 */
final class WindowRankMongoBackend extends MemoryBackend {

    @Override
    public MemoryDatabase openOrCreateDatabase(String databaseName) {
        return new MemoryDatabase(databaseName, getCursorRegistry()) {
            @Override
            @SuppressWarnings("unchecked")
            public Document handleCommand(Channel channel, String command, Document query, DatabaseResolver resolver, Oplog oplog) {
                // The rewritten pipeline replaces the old one inside the query document itself
                // before super sees it; other commands pass through untouched.
                if (command.equals("aggregate"))
                    query.put("pipeline", rewrite((List<Object>) query.get("pipeline"), (String) query.get("aggregate")));
                return super.handleCommand(channel, command, query, resolver, oplog);
            }
        };
    }

    @SuppressWarnings("unchecked")
    private static List<Object> rewrite(List<Object> pipeline, String collection) {
        final List<Object> stages = new ArrayList<>();
        for (Object o : pipeline) {
            final Document stage = (Document) o;
            if (stage.get("$facet") instanceof Document facet) {
                final Document facets = new Document();
                // Facets can hold window stages too, so each sub-pipeline is rewritten with the
                // same collection.
                facet.forEach((name, sub) -> facets.put(name, rewrite((List<Object>) sub, collection)));
                stages.add(new Document("$facet", facets));
            } else if (stage.get("$setWindowFields") instanceof Document window) {
                final Document sortBy = (Document) window.get("sortBy");
                // Only the first sortBy key and the first output name are read; any further ones
                // are ignored.
                final String field = sortBy.keySet().iterator().next();
                // With {score: -1}, higher scores come first, so "before" means $gt: scores 9, 7,
                // 7, 5 get ranks 1, 2, 2, 4, the same ties that $rank gives.
                final String before = ((Number) sortBy.get(field)).intValue() < 0 ? "$gt" : "$lt";
                final String output = ((Document) window.get("output")).keySet().iterator().next();
                // The count runs over the whole named collection, not just the documents that
                // reach this stage.
                stages.add(new Document("$lookup", new Document("from", collection)
                        .append("let", new Document("v", "$" + field))
                        .append("pipeline", List.of(
                                new Document("$match", new Document("$expr", new Document(before, List.of("$" + field, "$$v")))),
                                new Document("$count", "n")))
                        .append("as", "_before")));
                // $count emits no document when nothing comes before, which leaves _before empty;
                // $ifNull turns the missing element into 0, giving rank 1.
                stages.add(new Document("$addFields", new Document(output, new Document("$add", List.of(1,
                        new Document("$ifNull", List.of(new Document("$arrayElemAt", List.of("$_before.n", 0)), 0)))))));
                // Drops the helper array so that only the rank field is added.
                stages.add(new Document("$unset", "_before"));
            } else
                stages.add(stage);
        }
        return stages;
    }
}
