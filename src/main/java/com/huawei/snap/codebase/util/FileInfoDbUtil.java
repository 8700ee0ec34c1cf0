/*
 * Keeps per-project records of indexed files, each a path and a hash code, in the database through
 * Hibernate. getFileInfo reads every row into FileInfo objects, getCount and isBuilding count the
 * rows, and createFileInfo and deleteFileInfo write in batches of BATCH_SIZE, each batch with its
 * own session and transaction. Every method takes a fresh session from HibernateUtil and closes it
 * before returning, so calls share no state except the database. Most failures are logged at debug
 * level and swallowed, and the caller gets an empty or zero result instead.
 */
package com.huawei.snap.codebase.util;

import cn.hutool.core.collection.ListUtil;

import com.huawei.snap.codebase.model.FileInfo;
import com.huawei.snap.codebase.model.entity.FileInfoDbEntity;
import com.intellij.openapi.project.Project;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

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
 * 文件名称：com.huawei.snap.codebase.util.FileInfoDbUtil
 * 功能描述：用于在数据库中存储文件信息
 */
public class FileInfoDbUtil {
    private static final Logger log = LoggerFactory.getLogger(FileInfoDbUtil.class);
    /**
     * This is the upper bound on rows per transaction: 1,203 paths become batches of 500, 500 and
     * 203, and each batch is committed on its own.
     */
    private static final int BATCH_SIZE = 500;

    /**
     * Retrieve file information
     */
    public static List<FileInfo> getFileInfo(@NotNull Project project) {
        // With no session the result is an empty list, which looks the same to callers as an empty
        // table.
        Session session = HibernateUtil.getSession(project);
        if (session == null) {
            log.debug("[codebase] Error: Db closed");
            return new ArrayList<>();
        }
        CriteriaBuilder cb = session.getCriteriaBuilder();
        CriteriaQuery<FileInfoDbEntity> query = cb.createQuery(FileInfoDbEntity.class);
        Root<FileInfoDbEntity> root = query.from(FileInfoDbEntity.class);
        query.select(root);

        List<FileInfo> fileInfoList = new ArrayList<>();
        try {
            // Each row is mapped to a FileInfo with the same path and hash. If a failure happens
            // partway through, the entries converted so far are still returned.
            List<FileInfoDbEntity> results = session.createQuery(query).getResultList();
            for (FileInfoDbEntity fileInfoDbEntity : results) {
                FileInfo fileInfo = FileInfo.builder()
                    .filePath(fileInfoDbEntity.getFilePath())
                    .hashCode(fileInfoDbEntity.getHashCode())
                    .build();
                fileInfoList.add(fileInfo);
            }
        } catch (Exception e) {
            log.debug("[codebase] Error: " + e.getMessage());
        } finally {
            if (session.isOpen()) {
                session.close();
            }
        }
        return fileInfoList;
    }

    /**
     * Get total count of files in database
     */
    public static long getCount(@NotNull Project project) {
        Session session = HibernateUtil.getSession(project);
        if (session == null) {
            log.debug("[codebase] Error: Db closed");
            // A result of 0 is returned both when no session is available and, through the initial
            // value of count, when the query fails.
            return 0;
        }
        CriteriaBuilder cb = session.getCriteriaBuilder();
        CriteriaQuery<Long> query = cb.createQuery(Long.class);
        Root<FileInfoDbEntity> root = query.from(FileInfoDbEntity.class);

        query.select(cb.count(root));
        long count = 0L;

        try {
            count = session.createQuery(query).getSingleResult();
        } catch (Exception e) {
            log.debug("[codebase] Error: " + e.getMessage());
        } finally {
            if (session.isOpen()) {
                session.close();
            }
        }
        return count;
    }

    /**
     * Insert new file information
     */
    public static void createFileInfo(@NotNull Project project, List<FileInfo> fileInfoList) {
        // Each batch gets its own session. If no session is available, that batch is skipped and
        // the later batches are still tried.
        for (List<FileInfo> batch : ListUtil.partition(fileInfoList, BATCH_SIZE)) {
            Session session = HibernateUtil.getSession(project);
            if (session == null) {
                log.debug("[codebase] Error: Db closed");
                continue;
            }
            Transaction transaction = session.beginTransaction();
            for (FileInfo fileInfo : batch) {
                FileInfoDbEntity fileInfoDbEntity = FileInfoDbEntity.builder()
                    .filePath(fileInfo.getFilePath())
                    .hashCode(fileInfo.getHashCode())
                    .build();
                // A persist failure for one entry is logged, and the loop goes on with the rest of
                // the batch.
                try {
                    session.persist(fileInfoDbEntity);
                } catch (Exception e) {
                    log.debug("[codebase] Error: " + e.getMessage());
                }
            }
            try {
                // A failure at flush or commit rolls back this whole batch only; batches that were
                // committed earlier stay in the database.
                session.flush();
                session.clear();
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
     * Delete file information by file paths
     */
    public static void deleteFileInfo(@NotNull Project project, List<String> filePathList, boolean deleteAll) {
        // With deleteAll true, the loop runs exactly once and deletes every row, whatever the
        // path list holds.
        for (List<String> batch : deleteAll ? Collections.singletonList(filePathList)
            : ListUtil.partition(filePathList, BATCH_SIZE)) {
            // When deleteAll is set there is only one pass, so a missing session here means
            // nothing is deleted.
            Session session = HibernateUtil.getSession(project);
            if (session == null) {
                log.debug("[codebase] Error: Db closed");
                continue;
            }
            Transaction transaction = session.beginTransaction();

            CriteriaBuilder cb = session.getCriteriaBuilder();
            CriteriaDelete<FileInfoDbEntity> delete = cb.createCriteriaDelete(FileInfoDbEntity.class);
            Root<FileInfoDbEntity> root = delete.from(FileInfoDbEntity.class);
            // With no where clause, the CriteriaDelete removes every row in the table.
            if (!deleteAll) {
                // The IN list holds at most BATCH_SIZE paths, because the path list was split into
                // batches.
                delete.where(root.get("filePath").in(batch));
            }

            try {
                // A failed delete is only logged; the commit below still runs in its own try
                // block.
                session.createQuery(delete).executeUpdate();
                session.flush();
                session.clear();
            } catch (Exception e) {
                log.debug("[codebase] Error: " + e.getMessage());
            }

            try {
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
     * Check if codebase is in building state (no file information stored yet)
     */
    public static boolean isBuilding(@NotNull Project project) {
        Session session = HibernateUtil.getSession(project);
        if (session == null) {
            log.debug("[codebase] Error: Db closed");
            // A missing session is reported as still building.
            return true;
        }
        CriteriaBuilder cb = session.getCriteriaBuilder();
        CriteriaQuery<Long> cq = cb.createQuery(Long.class);
        Root<FileInfoDbEntity> root = cq.from(FileInfoDbEntity.class);
        cq.select(cb.count(root));

        try {
            Long count = session.createQuery(cq).getSingleResult();
            // An empty table means building and any row means not building. Exceptions from this
            // query are not caught here and reach the caller after the session is closed.
            return count == 0;
        } finally {
            if (session.isOpen()) {
                session.close();
            }
        }
    }
}
