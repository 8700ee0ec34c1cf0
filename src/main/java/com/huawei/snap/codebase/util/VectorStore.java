/*
 * Stores code chunks with their embedding vectors in a per-project Hibernate table, and runs a
 * brute-force cosine-similarity top-K search over them. Vectors are written as big-endian float
 * blobs and decoded back to float arrays on every read. Each database method takes its own session
 * from HibernateUtil and closes it in a finally block. When no session is available, the method
 * logs and returns an empty or default result. Search first streams only id and vector pairs page
 * by page while keeping the best scores in a min-heap, then loads full rows for the surviving ids
 * in a second session.
 */
package com.huawei.snap.codebase.util;

import cn.hutool.core.collection.ListUtil;

import com.huawei.snap.codebase.model.Chunk;
import com.huawei.snap.codebase.model.SearchIdScorePair;
import com.huawei.snap.codebase.model.VectorStoreSearchResult;
import com.huawei.snap.codebase.model.entity.ChunkInfoDbEntity;
import com.intellij.openapi.project.Project;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.stream.Collectors;

import javax.persistence.Tuple;
import javax.persistence.TypedQuery;
import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaDelete;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Root;

import org.hibernate.Session;
import org.hibernate.Transaction;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 向量数据库客户端
 * 提供向量数据库的增删查能力
 */
public class VectorStore {

    /**
     * 日志器
     */
    private static final Logger log = LoggerFactory.getLogger(VectorStore.class);

    /**
     * 分批次处理数据大小
     */
    private static final int BATCH_SIZE = 500;

    /**
     * 将二进制数据结构向量数据库存储的blob转换为float[]
     * @param blob 待转化的二进制数据
     * @return float[]向量结构
     */
    private static float[] blobToFloatArray(byte[] blob) {
        // A null or empty blob becomes a zero-length vector rather than an error.
        if (blob == null || blob.length == 0) {
            return new float[0];
        }
        try (DataInputStream dis = new DataInputStream(new ByteArrayInputStream(blob))) {
            // 创建float数组
            float[] vector = new float[blob.length / 4];
            for (int i = 0; i < vector.length; i++) {
                // readFloat consumes four bytes in big-endian order, matching writeFloat in
                // floatArrayToBlob, so a stored vector decodes back to the same values.
                vector[i] = dis.readFloat();
            }
            return vector;  // 返回转换后的浮点数向量
        } catch (Exception e) {
            // Any read failure is logged and turned into an empty vector instead of being thrown
            // to the caller.
            log.error("Failed to transform BLOB to float[]: " + e.getMessage());
            return new float[0];
        }
    }

    /**
     * 将浮点数组转换为BLOB格式。
     * 本方法通过ByteArrayOutputStream和DataOutputStream将浮点数组中的每个float值
     * 写入到字节数组中，遵循大端序（Big Endian）的规则。创建的BLOB格式可以用于数据库
     * 或文件存储等场景。
     *
     * @param vector 要转换的浮点数组。如果浮点数组为空或null，则返回空字节数组。
     * @return 浮点数组转换后的BLOB格式的字节数组。
     */
    private static byte[] floatArrayToBlob(float[] vector) {
        // 检查输入的浮点数组是否有效
        if (vector == null || vector.length == 0) {
            // An empty blob decodes back to an empty array in blobToFloatArray, so null and empty
            // vectors both round-trip as empty.
            return new byte[0];
        }
        try (
                // 创建 ByteArrayOutputStream 用于存储转换结果
                ByteArrayOutputStream baos = new ByteArrayOutputStream(vector.length * 4);
                // 创建 DataOutputStream 用于将 float 值写入字节流
                DataOutputStream dos = new DataOutputStream(baos)) {
            // 将浮点数组中的每个值写入到字节流中
            for (float v : vector) {
                dos.writeFloat(v);
            }
            // 将字节流转换为字节数组并返回
            return baos.toByteArray();
        } catch (Exception e) {
            log.error("Failed to transform float[] to BLOB: " + e.getMessage());
            return new byte[0];
        }
    }

    /**
     * 计算两个向量之间的余弦相似度
     * 余弦相似度是用来衡量两个非零向量之间夹角的余弦值，值越接近1表示方向越相似，
     * 越接近0表示方向越不相似，值为负表示方向相反。
     *
     * @param a 第一个向量，表示为一个浮点数数组。
     * @param b 第二个向量，表示为一个浮点数数组。
     * @return 两个向量的余弦相似度，取值范围为[-1, 1]。
     * @throws IllegalArgumentException 如果两个向量的长度不同，则抛出异常。
     */
    private static float cosineSimilarity(float[] a, float[] b) {
        // 检查向量长度是否相同，如果不同则抛出异常
        if (a.length != b.length) {
            // Inside search, this exception is caught by the outer catch, which ends the scan and
            // keeps only the candidates gathered before it.
            throw new IllegalArgumentException("向量维度不匹配：a.length=" + a.length + ", b.length=" + b.length);
        }

        // 初始化点积和两个向量的范数
        float dotProduct = 0.0f;
        float normA = 0.0f;
        float normB = 0.0f;

        // 计算向量的点积和两个向量的范数
        for (int i = 0; i < a.length; i++) {
            // Dot product and both squared norms are built in one pass; e.g. a=[1,0], b=[1,1]
            // gives dot 1, normA 1, normB 2, so the result is 1/sqrt(2) ≈ 0.707.
            dotProduct += a[i] * b[i];
            normA += a[i] * a[i];
            normB += b[i] * b[i];
        }

        // The threshold is compared with squared norms, so any vector shorter than about
        // sqrt(1e-6) = 0.001 counts as zero.
        float epsilon = 1e-6f;
        // 如果任一向量的范数接近于零，则返回0.0表示无相似度
        if (normA < epsilon || normB < epsilon) {
            // Returning 0 avoids dividing by a zero or near-zero magnitude.
            return 0.0f;
        }

        // 计算并返回余弦相似度
        return (float) (dotProduct / (Math.sqrt(normA) * Math.sqrt(normB)));
    }


    /**
     * 从指定项目中获取所有代码块信息。
     * @return 代码块信息列表
     */
    public static List<Chunk> getChunks(@NotNull Project project) {
        // A null session means the database is not available, and the caller gets an empty list.
        Session session = HibernateUtil.getSession(project);
        if (session == null) {
            log.debug("[codebase] Error: Db closed");
            return new ArrayList<>();
        }
        CriteriaBuilder cb = session.getCriteriaBuilder();
        CriteriaQuery<ChunkInfoDbEntity> query = cb.createQuery(ChunkInfoDbEntity.class);
        Root<ChunkInfoDbEntity> root = query.from(ChunkInfoDbEntity.class);
        query.select(root);
        List<Chunk> chunkList = new ArrayList<>();
        try {
            // Every row is loaded in one query without paging, and every vector blob is decoded
            // into memory.
            List<ChunkInfoDbEntity> results = session.createQuery(query).getResultList();
            for (ChunkInfoDbEntity chunkInfoDbEntity : results) {
                Chunk chunk = Chunk.builder()
                        .vector(blobToFloatArray(chunkInfoDbEntity.getVector()))
                        .filePath(chunkInfoDbEntity.getFilePath())
                        .content(chunkInfoDbEntity.getContent())
                        .startLine(chunkInfoDbEntity.getStartLine())
                        .endLine(chunkInfoDbEntity.getEndLine())
                        .build();
                chunkList.add(chunk);
            }
        } catch (Exception e) {
            // Errors are only logged; if one happens inside the loop, the chunks converted before
            // it are still returned, so the list can be partial.
            log.debug("[codebase] Error: " + e.getMessage());
        } finally {
            if (session.isOpen()) {
                session.close();
            }
        }
        return chunkList;
    }

    /**
     * 保存代码块信息到向量数据库中。
     * @param chunkList 一组代码块及其向量表示
     */
    public static void saveChunks(@NotNull Project project, List<Chunk> chunkList) {
        // ListUtil.partition yields sublists of at most 500; e.g. 1,200 chunks become batches of
        // 500, 500 and 200, and each batch gets its own session and transaction.
        for (List<Chunk> batch : ListUtil.partition(chunkList, BATCH_SIZE)) {
            Session session = HibernateUtil.getSession(project);
            if (session == null) {
                log.debug("[codebase] Error: Db closed");
                // A missing session skips only this batch, and later batches still try to get one.
                continue;
            }
            Transaction transaction = session.beginTransaction();
            for (Chunk chunk : batch) {
                ChunkInfoDbEntity chunkInfoDbEntity = ChunkInfoDbEntity.builder()
                        .vector(floatArrayToBlob(chunk.getVector()))
                        .filePath(chunk.getFilePath())
                        .content(chunk.getContent())
                        .startLine(chunk.getStartLine())
                        .endLine(chunk.getEndLine())
                        .build();
                try {
                    // A failed persist is logged and the loop continues, so the remaining chunks
                    // still join the same transaction.
                    session.persist(chunkInfoDbEntity);
                } catch (Exception e) {
                    log.debug("[codebase] Error: " + e.getMessage());
                }
            }
            try {
                // 提交事务
                session.flush();
                session.clear();
                transaction.commit();
            } catch (Exception e) {
                if (transaction != null && transaction.isActive()) {
                    // Only this batch is rolled back; batches committed earlier stay stored, so a
                    // failed save can leave part of chunkList in the table.
                    transaction.rollback();
                }
                log.debug("[codebase] Error: " + e.getMessage());
            } finally {
                if (session.isOpen()) {
                    session.close();
                }
            }
        }
    }

    /**
     * 从向量数据库中删除代码块信息。
     * @param filePathList 一组待删除代码块的文件路径
     * @param deleteAll    是否删除全部信息，true为删除全部数据，false仅删除filePathList中指定的传入数据
     */
    public static void deleteChunks(@NotNull Project project, List<String> filePathList, boolean deleteAll) {
        // When deleteAll is true a single delete of all rows runs, whatever filePathList holds.
        // Otherwise the loop runs once per batch of paths.
        List<List<String>> batches = deleteAll
                ? Collections.singletonList(filePathList)
                : ListUtil.partition(filePathList, BATCH_SIZE);
        for (List<String> batch : batches) {
            Session session = HibernateUtil.getSession(project);
            if (session == null) {
                log.debug("[codebase] Error: Db closed");
                continue;
            }
            Transaction transaction = session.beginTransaction();
            CriteriaBuilder cb = session.getCriteriaBuilder();
            CriteriaDelete<ChunkInfoDbEntity> delete = cb.createCriteriaDelete(ChunkInfoDbEntity.class);
            Root<ChunkInfoDbEntity> root = delete.from(ChunkInfoDbEntity.class);
            // With no where clause, the criteria delete removes every row of the table.
            if (!deleteAll) {
                // Each statement's IN list holds at most 500 paths, so a long path list is spread
                // over several delete statements and transactions.
                delete.where(root.get("filePath").in(batch));
            }
            try {
                session.createQuery(delete).executeUpdate();
                session.flush();
                session.clear();
            } catch (Exception e) {
                // A failed delete is only logged, and the commit below still runs on the same
                // transaction.
                log.debug("[codebase] Error: " + e.getMessage());
            }
            try {
                // Each batch commits on its own, so an error in a later batch leaves earlier
                // deletions in place.
                transaction.commit();
            } catch (Exception e) {
                if (transaction != null && transaction.isActive()) {
                    transaction.rollback();
                }
                log.debug("[codebase] Error: " + e.getMessage());
            } finally {
                if (session.isOpen()) {
                    session.close();
                }
            }
        }
    }

    /**
     * 根据提供的 topK id，从向量数据库中搜索对应的实体，并构建搜索结果列表
     * @param project 项目
     * @param ids 所有待搜索的id，通过id搜索出实体chunkInfoDbEntity，并转换为chunk
     * @return topK chunk列表
     */
    private static Map<Long, Chunk> fetchEntitiesByIds(@NotNull Project project, List<Long> ids) {
        // 获取Hibernate会话
        Session session = HibernateUtil.getSession(project);
        // The empty map makes search drop every candidate, so it returns an empty list.
        if (session == null) {
            log.debug("[codebase] Error: Db closed");
            return Collections.emptyMap();
        }
        // 获取Criteria构建器
        CriteriaBuilder cb = session.getCriteriaBuilder();
        // 创建查询以检索文档实体
        CriteriaQuery<ChunkInfoDbEntity> query = cb.createQuery(ChunkInfoDbEntity.class);
        Root<ChunkInfoDbEntity> root = query.from(ChunkInfoDbEntity.class);
        // 使用IN子句过滤查询，只检索具有特定ID的实体
        query.select(root).where(root.get("id").in(ids));
        // If the query fails, this stays empty and is returned as an empty map.
        Map<Long, Chunk> chunkMap = Collections.emptyMap();
        try {
            List<ChunkInfoDbEntity> results = session.createQuery(query).getResultList();
            // Keying by primary key lets search look up each id in its own score order instead of
            // relying on the database row order.
            chunkMap = results.stream().collect(Collectors.toMap(
                    ChunkInfoDbEntity::getId,
                    entity -> Chunk.builder()
                            .vector(blobToFloatArray(entity.getVector()))
                            .filePath(entity.getFilePath())
                            .content(entity.getContent())
                            .startLine(entity.getStartLine())
                            .endLine(entity.getEndLine())
                            .build()));
        } catch (Exception e) {
            // On failure an empty map is returned.
            log.error("search topk chunk by id Error: " + e.getMessage());
        } finally {
            if (session.isOpen()) {
                session.close();
            }
        }
        return chunkMap;
    }

    /**
     * 分页读取向量数据库中的向量，计算与查询向量的余弦相似度，维护分数最高的topK结果
     * @param queryVector 待检索的查询向量
     * @param directoryPrefix 用于进行like比较的文件路径，筛选指定路径下出现的信息
     * @param minScore 查询的最小分数限制，小于0时不限制
     * @param topK 要返回的chunk数量
     * @param pageSize 分页大小，即一次性查询出来的记录数量
     * @return 匹配查询的TopK chunk构建的列表
     */
    public static List<VectorStoreSearchResult> search(@NotNull Project project, float[] queryVector, String directoryPrefix, float minScore, int topK, int pageSize) {
        // With no query vector there is nothing to score, so no database work is done.
        if (queryVector == null || queryVector.length == 0) {
            log.info("The query vector cannot be empty.");
            return new ArrayList<>();
        }
        // The comparator orders by ascending score, so the head of the heap is the weakest kept
        // candidate and is the one evicted.
        PriorityQueue<SearchIdScorePair> topHeap = new PriorityQueue<>(topK, Comparator.comparingDouble(SearchIdScorePair::getScore));
        int offset = 0;
        boolean hasMore = true;
        Session session = HibernateUtil.getSession(project);
        if (session == null) {
            log.debug("[codebase] Error: Db closed");
            return new ArrayList<>();
        }
        try {
            CriteriaBuilder cb = session.getCriteriaBuilder();
            CriteriaQuery<Tuple> query = cb.createQuery(Tuple.class);
            Root<ChunkInfoDbEntity> root = query.from(ChunkInfoDbEntity.class);
            // Only id and vector are selected, so the full scan does not load chunk content for
            // every row.
            query.select(cb.tuple(root.get("id"), root.get("vector")));
            if (directoryPrefix != null && !directoryPrefix.isEmpty()) {
                // The prefix is wrapped in % on both sides, so it matches anywhere in the path;
                // e.g. "src/util" also matches "lib/src/util/A.java".
                query.where(cb.like(root.get("filePath"), "%" + directoryPrefix + "%"));
            }
            // Ordering by id keeps offset paging stable, so while the table is unchanged no row is
            // read twice or skipped between pages.
            query.orderBy(cb.asc(root.get("id")));
            TypedQuery<Tuple> q = session.createQuery(query);
            // The loop ends only on an empty page, so the last non-empty page is always followed
            // by one more query that returns nothing.
            while (hasMore) {
                q.setFirstResult(offset);
                q.setMaxResults(pageSize);
                List<Tuple> page = q.getResultList();
                if (page.isEmpty()) {
                    hasMore = false;
                }
                for (Tuple tuple : page) {
                    Long id = tuple.get(0, Long.class);
                    byte[] vectorBytes = tuple.get(1, byte[].class);
                    // 检查vector有效性
                    if (vectorBytes == null || vectorBytes.length == 0) {
                        // Rows without a stored vector are never scored and cannot appear in the
                        // results.
                        continue;
                    }
                    float[] vector = blobToFloatArray(vectorBytes);
                    // 计算相似度分数
                    float score = cosineSimilarity(queryVector, vector);
                    // 维护top K结果
                    SearchIdScorePair candidate = new SearchIdScorePair(id, score);
                    // E.g. topK 2 with scores 0.4, 0.9, 0.6: the heap fills with 0.4 and 0.9; then
                    // 0.6 ≥ head 0.4, so 0.4 is polled and 0.6 offered, leaving 0.6 and 0.9.
                    if (topHeap.size() < topK) {
                        topHeap.offer(candidate);
                    } else if (score >= topHeap.peek().getScore()) {
                        topHeap.poll();
                        topHeap.offer(candidate);
                    }
                }
                offset += pageSize;
            }
        } catch (Exception e) {
            // Candidates found before the error stay in the heap and still go through the lookup
            // below.
            log.error("[codebase] Error occurred during search: " + e.getMessage());
        } finally {
            if (session.isOpen()) {
                session.close();
            }
        }
        List<SearchIdScorePair> topResults = new ArrayList<>(topHeap);
        // Iterating a PriorityQueue gives no sorted order, so the list is sorted here by
        // descending score.
        topResults.sort((a, b) -> Float.compare(b.getScore(), a.getScore()));
        // minScore is applied after top-K selection, so it can only shrink the result below topK
        // and never brings in lower-ranked rows; any negative value disables it.
        if (minScore >= 0) {
            topResults.removeIf(result -> result.getScore() < minScore);
        }
        if (topResults.isEmpty()) {
            return Collections.emptyList();
        }
        // 提取ID
        List<Long> topIds = topResults.stream().map(SearchIdScorePair::getId).collect(Collectors.toList());
        // 根据topK id，查询topK 向量数据库中对应id的代码块
        Map<Long, Chunk> chunkMap = fetchEntitiesByIds(project, topIds);
        List<VectorStoreSearchResult> finalResults = new ArrayList<>();
        for (SearchIdScorePair pair : topResults) {
            Chunk chunk = chunkMap.get(pair.getId());
            // An id with no entry in the map, e.g. a row deleted between the scan and the lookup,
            // is dropped, so the result can hold fewer than topK entries.
            if (chunk != null) {
                finalResults.add(new VectorStoreSearchResult(pair.getId(), pair.getScore(), chunk));
            }
        }
        return finalResults;
    }

    /**
     * topK搜索重载方法，处理没有提供最低分数的情况
     * @param queryVector 待检索的查询向量
     * @param topK 要返回的chunk数量
     * @param pageSize 分页大小，即一次性查询出来的记录数量
     * @return 匹配查询的TopK chunk构建的列表
     */
    public static List<VectorStoreSearchResult> search(@NotNull Project project, float[] queryVector, int topK, int pageSize) {
        // A null prefix and a minScore of -1 switch off both filters.
        return search(project, queryVector, null, -1f, topK, pageSize);
    }

    /**
     * topK搜索重载方法，处理提供路径过滤的情况
     * @param queryVector 待检索的查询向量
     * @param directoryPrefix 用于进行like比较的文件路径，筛选指定路径下出现的信息
     * @param topK 要返回的chunk数量
     * @param pageSize 分页大小，即一次性查询出来的记录数量
     * @return 匹配查询的TopK chunk构建的列表
     */
    public static List<VectorStoreSearchResult> search(@NotNull Project project, float[] queryVector, String directoryPrefix, int topK, int pageSize) {
        // A minScore of -1 keeps every top-K candidate regardless of score.
        return search(project, queryVector, directoryPrefix, -1f, topK, pageSize);
    }

    /**
     * topK搜索重载方法，处理提供最低分数的情况
     * @param queryVector 待检索的查询向量
     * @param minScore 查询的最小分数限制
     * @param topK 要返回的chunk数量
     * @param pageSize 分页大小，即一次性查询出来的记录数量
     * @return 匹配查询的TopK chunk构建的列表
     */
    public static List<VectorStoreSearchResult> search(@NotNull Project project, float[] queryVector, float minScore, int topK, int pageSize) {
        // A null prefix searches all file paths.
        return search(project, queryVector, null, minScore, topK, pageSize);
    }

    /**
     * 索引是否正在构建
     * @return true：索引库为空或数据库不可用，false：索引已建立
     */
    public static boolean isBuilding(@NotNull Project project) {
        Session session = HibernateUtil.getSession(project);
        if (session == null) {
            log.debug("[codebase] Error: Db closed");
            // An unavailable database is reported as still building.
            return true;
        }
        CriteriaBuilder cb = session.getCriteriaBuilder();
        CriteriaQuery<Long> cq = cb.createQuery(Long.class);
        Root<ChunkInfoDbEntity> root = cq.from(ChunkInfoDbEntity.class);
        cq.select(cb.count(root));
        // The session is closed once the count has been read, or if reading it fails.
        Long count;
        try {
            // There is no catch here, so a query exception reaches the caller after the finally
            // block closes the session.
            count = session.createQuery(cq).getSingleResult();
        } finally {
            if (session.isOpen()) {
                session.close();
            }
        }
        // The result is true only for an empty table; one stored chunk is enough to return false.
        return count == 0;
    }
}
