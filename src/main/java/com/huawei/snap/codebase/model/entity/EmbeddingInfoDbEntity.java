/*
 * JPA entity for the embedding_info table: a row holds a database-generated identity key and the
 * embedding model id, and Lombok generates its accessors, constructors and builder.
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
@Table(name = "embedding_info")
public class EmbeddingInfoDbEntity {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "id")
    private long id;

    @Column(name = "model_id")
    private String modelId;

}
