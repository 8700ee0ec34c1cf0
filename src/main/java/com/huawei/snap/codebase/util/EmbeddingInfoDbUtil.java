/*
 * Stores one embedding model ID per project database and reads it back, using Hibernate sessions
 * that HibernateUtil provides. getModelId reads the first EmbeddingInfoDbEntity row, and
 * setModelId inserts a row when the table is empty or updates the first row otherwise. Each method
 * opens its own session and closes it in a finally block, so nothing is kept between calls except
 * the database itself. A null model ID means no session or a failed query, while an empty string
 * means no model has been recorded yet.
 */
package com.huawei.snap.codebase.util;

import com.huawei.snap.codebase.model.entity.EmbeddingInfoDbEntity;
import com.intellij.openapi.project.Project;

import java.util.List;

import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Root;

import org.hibernate.Session;
import org.hibernate.Transaction;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 嵌入模型信息在数据库中存储
 */
public class EmbeddingInfoDbUtil {
    private static final Logger log = LoggerFactory.getLogger(EmbeddingInfoDbUtil.class);

    /**
     * Retrieve the embedding model ID from the database
     */
    public static String getModelId(Project project) {
        // Stays null when no session is available or the query throws, so callers can tell a
        // failure apart from an empty table.
        String modelId = null;
        Session session = HibernateUtil.getSession(project);
        if (session == null) {
            log.debug("[codebase] Error: Db closed");
            return modelId;
        }

        CriteriaBuilder cb = session.getCriteriaBuilder();
        CriteriaQuery<EmbeddingInfoDbEntity> query = cb.createQuery(EmbeddingInfoDbEntity.class);
        Root<EmbeddingInfoDbEntity> root = query.from(EmbeddingInfoDbEntity.class);
        query.select(root);

        try {
            List<EmbeddingInfoDbEntity> results = session.createQuery(query).getResultList();
            if (results.isEmpty()) {
                // An empty string marks an empty table, as distinct from null, which marks a
                // failure.
                modelId = "";
            } else {
                // Only the first row is read; if several rows exist, the rest are ignored.
                modelId = results.get(0).getModelId();
            }
        } catch (Exception e) {
            modelId = null;
            log.debug("[codebase] Error: " + e.getMessage());
        } finally {
            // Closing in finally releases the session on both paths, and the isOpen check avoids
            // closing it twice.
            if (session.isOpen()) {
                session.close();
            }
        }
        return modelId;
    }

    /**
     * Set or update the embedding model ID in the database
     */
    public static void setModelId(Project project, String modelId) {
        Session session = HibernateUtil.getSession(project);
        if (session == null) {
            log.debug("[codebase] Error: Db closed");
            return;
        }

        // The transaction starts before the lookup, so the read and the insert or update are
        // committed together.
        Transaction transaction = session.beginTransaction();
        CriteriaBuilder cb = session.getCriteriaBuilder();
        CriteriaQuery<EmbeddingInfoDbEntity> query = cb.createQuery(EmbeddingInfoDbEntity.class);
        Root<EmbeddingInfoDbEntity> root = query.from(EmbeddingInfoDbEntity.class);
        query.select(root);

        try {
            List<EmbeddingInfoDbEntity> results = session.createQuery(query).getResultList();
            // With no row yet, persist creates one; otherwise the first row is updated in place,
            // so repeated calls starting from an empty table keep a single row.
            if (results.isEmpty()) {
                EmbeddingInfoDbEntity embeddingInfoDbEntity = EmbeddingInfoDbEntity.builder()
                    .modelId(modelId)
                    .build();
                session.persist(embeddingInfoDbEntity);
            } else {
                EmbeddingInfoDbEntity embeddingInfoDbEntity = results.get(0);
                embeddingInfoDbEntity.setModelId(modelId);
                session.merge(embeddingInfoDbEntity);
            }

            // flush pushes the pending insert or update to the database before commit, and clear
            // detaches the entity before the session closes.
            session.flush();
            session.clear();
            transaction.commit();
        } catch (Exception e) {
            // Rollback runs only while the transaction is still active, and the error is logged at
            // debug level but not rethrown, so the caller gets no sign that the write failed.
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
