/*
 * Stores one indexed file in the file_info table as its path and content hash, with an id
 * generated by the database's identity column on insert.
 */
package com.huawei.snap.codebase.model.entity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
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
@Table(name = "file_info")
public class FileInfoDbEntity {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "id")
    private long id;

    /**
     * A length of 4096 gives long nested paths room, the same as the file_path column of
     * chunk_info.
     */
    @Column(name = "file_path", length = 4096)
    private String filePath;

    @Column(name = "hash_code")
    private String hashCode;
}
