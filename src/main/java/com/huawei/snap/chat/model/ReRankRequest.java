/*
 * Holds input text, an answer, function records, a current function and two id lists; Lombok
 * generates accessors, constructors and a builder.
 */
package com.huawei.snap.chat.model;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.List;

@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class ReRankRequest {
	private String userInput;
	private String codebaseAnswer;
	private List<FunctionInfo> functions;
	private FunctionInfo currentFunction;
	private List<String> formerFunctionIds;
	private List<String> subFunctionIds;
}
