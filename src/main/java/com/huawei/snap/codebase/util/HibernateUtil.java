/*
 * Keeps one Hibernate SessionFactory per project, backed by an embedded H2 file database named
 * codebase in the project's database directory. createSessionFactory must run before getSession;
 * getSession returns null before that and after closeSessionFactory. Create and close are
 * synchronized, so they cannot run at the same time, while getSession reads the concurrent map
 * without locking.
 */
package com.huawei.snap.codebase.util;

import com.huawei.snap.codebase.model.entity.ChunkInfoDbEntity;
import com.huawei.snap.codebase.model.entity.EmbeddingInfoDbEntity;
import com.huawei.snap.codebase.model.entity.FileInfoDbEntity;
import com.intellij.openapi.project.Project;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.cfg.Configuration;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 文件名称：com.huawei.snap.codebase.util.HibernateUtil
 * 功能描述：每个项目一个SessionFactory，数据库为项目索引目录下的嵌入式H2文件库
 */
public class HibernateUtil {
    private static final Logger log = LoggerFactory.getLogger(HibernateUtil.class);

    private static final Map<Project, SessionFactory> SESSION_FACTORIES = new ConcurrentHashMap<>();

    /**
     * Opens the project's database (creating the tables when missing); a second call keeps the
     * factory already open.
     */
    public static synchronized void createSessionFactory(@NotNull Project project) {
        if (SESSION_FACTORIES.containsKey(project)) {
            return;
        }
        try {
            String dbDir = DBUtil.getDbDir(project);
            // Creates the directory chain for the H2 file. A false result, as when the directory
            // already exists, is ignored.
            new File(dbDir).mkdirs();
            Configuration configuration = new Configuration()
                .setProperty("hibernate.connection.driver_class", "org.h2.Driver")
                .setProperty("hibernate.connection.url", "jdbc:h2:file:" + dbDir + File.separator + "codebase")
                .setProperty("hibernate.dialect", "org.hibernate.dialect.H2Dialect")
                .setProperty("hibernate.hbm2ddl.auto", "update")
                .setProperty("hibernate.connection.pool_size", "4")
                .addAnnotatedClass(FileInfoDbEntity.class)
                .addAnnotatedClass(ChunkInfoDbEntity.class)
                .addAnnotatedClass(EmbeddingInfoDbEntity.class);
            SESSION_FACTORIES.put(project, configuration.buildSessionFactory());
        } catch (Exception e) {
            log.error("[codebase] Error: create session factory failed: " + e.getMessage());
        }
    }

    /**
     * A new session on the project's database, or null when it is not open.
     */
    public static Session getSession(@NotNull Project project) {
        SessionFactory sessionFactory = SESSION_FACTORIES.get(project);
        if (sessionFactory == null || sessionFactory.isClosed()) {
            return null;
        }
        // Each call opens a new session, and the caller is responsible for closing it.
        return sessionFactory.openSession();
    }

    /**
     * Closes the project's database.
     */
    public static synchronized void closeSessionFactory(@NotNull Project project) {
        // The factory is removed before it is closed, so getSession stops handing out sessions
        // from it even while it is closing.
        SessionFactory sessionFactory = SESSION_FACTORIES.remove(project);
        if (sessionFactory != null && !sessionFactory.isClosed()) {
            sessionFactory.close();
        }
    }
}
