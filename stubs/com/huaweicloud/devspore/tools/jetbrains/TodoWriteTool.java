/*
 * Stand-in for the code agent tool library's to-do tool (com.huaweicloud.devspore.tools.jetbrains), which no registry
 * serves: keeps the project's current to-do list (replaced as a whole on each call) and answers with it.
 */
package com.huaweicloud.devspore.tools.jetbrains;

import com.intellij.openapi.project.Project;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class TodoWriteTool {
    private static final Map<String, List<TodoItem>> TODOS = new ConcurrentHashMap<>();

    /** One to-do: its text, its status (pending, in_progress, completed) and its text while in progress. */
    public static class TodoItem {
        private String content;

        private String status;

        private String activeForm;

        public String getContent() {
            return content;
        }

        public void setContent(String content) {
            this.content = content;
        }

        public String getStatus() {
            return status;
        }

        public void setStatus(String status) {
            this.status = status;
        }

        public String getActiveForm() {
            return activeForm;
        }

        public void setActiveForm(String activeForm) {
            this.activeForm = activeForm;
        }
    }

    /** The whole list. */
    public static class TodoItems {
        private List<TodoItem> todos = new ArrayList<>();

        public List<TodoItem> getTodos() {
            return todos;
        }

        public void setTodos(List<TodoItem> todos) {
            this.todos = todos;
        }
    }

    public String todoWrite(TodoItems items, Project project) {
        List<TodoItem> todos = items.getTodos() == null ? new ArrayList<>() : new ArrayList<>(items.getTodos());
        for (TodoItem item : todos) {
            if (item.getContent() == null || item.getContent().isBlank()) {
                return "Error: every to-do needs content";
            }
            if (!List.of("pending", "in_progress", "completed").contains(String.valueOf(item.getStatus()))) {
                return "Error: invalid status '" + item.getStatus() + "' of to-do '" + item.getContent() + "'";
            }
        }
        TODOS.put(project == null ? "" : String.valueOf(project.getBasePath()), todos);
        StringBuilder out = new StringBuilder("Todos have been modified successfully. Current list:\n");
        for (int i = 0; i < todos.size(); i++) {
            TodoItem item = todos.get(i);
            out.append(i + 1).append(". [").append(item.getStatus()).append("] ")
                .append("in_progress".equals(item.getStatus()) ? item.getActiveForm() : item.getContent()).append('\n');
        }
        return out.toString();
    }

    /** The project's current list. */
    public static List<TodoItem> todos(Project project) {
        return TODOS.getOrDefault(project == null ? "" : String.valueOf(project.getBasePath()), List.of());
    }
}
