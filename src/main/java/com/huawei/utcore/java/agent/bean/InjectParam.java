/*
 * Accumulates import lines, mock declarations, field-setting statements and parameter strings in
 * insertion order, then renders the first three into a test-class fragment. buildInjection removes
 * duplicates from each list separately, keeping first occurrences. The two parameter lists are
 * only filled here; buildInjection does not read them.
 */
package com.huawei.utcore.java.agent.bean;

import com.huawei.utcore.java.agent.util.ContentUtil;
import lombok.Data;

import java.util.LinkedHashSet;
import java.util.LinkedList;

@Data
public class InjectParam {
    LinkedList<String> importInjection = new LinkedList<>();
    LinkedList<String> mockInjection = new LinkedList<>();
    LinkedList<String> fieldInjection = new LinkedList<>();
    LinkedList<String> paramInjection = new LinkedList<>();
    LinkedList<String> notAllowParamInjection = new LinkedList<>();

    public void addImportInjection(String impo) {
        importInjection.addLast(impo);
    }

    /**
     * Mock and field are appended as a pair. Later deduplication works on each list on its own, so
     * positions may no longer match afterwards.
     */
    public void addInjection(String mock, String filed) {
        mockInjection.addLast(mock);
        fieldInjection.addLast(filed);
    }

    public void addParamInjection(String param) {
        paramInjection.addLast(param);
    }

    public void addNotAllowParamInjection(String param) {
        notAllowParamInjection.addLast(param);
    }

    /**
     * Each list passes through a LinkedHashSet to drop repeats while keeping order. For example,
     * imports ["a", "b", "a"] become ["a", "b"] before ContentUtil.buildStringList joins them.
     */
    public String buildInjection() {
        LinkedHashSet<String> importSet = new LinkedHashSet<>(importInjection);
        LinkedList<String> importResult = new LinkedList<>(importSet);
        String impo = ContentUtil.buildStringList(importResult);
        LinkedHashSet<String> mockSet = new LinkedHashSet<>(mockInjection);
        LinkedList<String> mockResult = new LinkedList<>(mockSet);
        String mock = ContentUtil.buildStringList(mockResult);
        LinkedHashSet<String> fieldSet = new LinkedHashSet<>(fieldInjection);
        LinkedList<String> fieldResult = new LinkedList<>(fieldSet);
        String inject = ContentUtil.buildStringList(fieldResult);

        // Fills imports, then mocks, then field statements in that order. The statements run
        // inside setUp only after MockitoAnnotations.openMocks, so mocks exist before they are
        // assigned. The fragment uses Field, BeforeEach and MockitoAnnotations.
        return String.format("""
                %s
                
                %s
                private void setPrivateField(Object obj, String fieldName, Object value) throws Exception {
                   Field field = obj.getClass().getDeclaredField(fieldName);
                   field.setAccessible(true);
                   field.set(obj, value);
                }

                @BeforeEach
                public void setUp() throws Exception {
                   MockitoAnnotations.openMocks(this);
                %s
                }""", impo, mock, inject);
    }
}
