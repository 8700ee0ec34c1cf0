/*
 * Carries thirteen package-private string fields, all null until set; Lombok generates getters,
 * setters, equals, hashCode, toString, a no-argument constructor, an all-argument constructor
 * taking the fields in declaration order, and a builder that subclasses can extend.
 */
package com.huawei.snap.chat.model;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.SuperBuilder;

@AllArgsConstructor
@NoArgsConstructor
@Data
@SuperBuilder
public class ContextPromptDto {
    String externalClass; // 额外语境中，代码变更所涉及的自定义类的代码
    String changedClass; // 当前更改所属的类名
    String exampleCode; // 代码例子
    String beforePhase; // 代码所在的函数中，之前的代码部分
    String afterPhase; // 代码所在的函数中，之后的代码部分
    String signature; // 所在函数的函数签名
    String context; // 所在函数（或方法）的内容的全部代码
    String fimContext; // FIM模式的上下文内容
    String functionAbove;
    String functionBelow;
    String sceneExample; // 场景化例子
    String preLineComment; // -1行注释
    String repoName; // Repo名
}
