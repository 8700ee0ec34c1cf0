/*
 * Persists a code chunk in the chunk_info table: its vector as bytes, its file path, content and
 * line range. The id is generated by the database on insert.
 */
package com.huawei.snap.codebase.model.entity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@NoArgsConstructor
@AllArgsConstructor
@Data
@Builder
@Entity
@Table(name = "chunk_info")
public class ChunkInfoDbEntity {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "id")
    private long id;

    @Lob
    @Column(name = "vector")
    private byte[] vector;

    @Column(name = "file_path", length = 4096)
    private String filePath;

    @Lob
    @Column(name = "content")
    private String content;

    @Column(name = "start_line")
    private int startLine;

    @Column(name = "end_line")
    private int endLine;
}
