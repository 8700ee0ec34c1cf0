package com.huawei.snap.chat.agent.codeagent.tools;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.huaweicloud.devspore.tools.jetbrains.TodoWriteTool;
import com.intellij.openapi.project.Project;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TodoWriteListTool extends CodeAgentBaseToolAbs{
    private static final Logger log = LoggerFactory.getLogger(TodoWriteListTool.class);

    @Override
    public String execute(JSONObject messageObj, Project project,JSONObject toolResult) {
        JSONObject arguments = toolResult.getJSONObject("arguments");
        JSONArray todos = arguments.getJSONArray("todos");

        List<TodoWriteTool.TodoItem> todoItemLst = new ArrayList<>();
        for (Object todoObj: todos){
            JSONObject todoResult= (JSONObject) todoObj;
            String activeForm=todoResult.getString("activeForm");
            if (StringUtils.isEmpty(activeForm)){
                todoResult.put("activeForm",todoResult.getString("content"));
            }

            TodoWriteTool.TodoItem item=JSON.parseObject(todoResult.toJSONString(), TodoWriteTool.TodoItem.class);
            todoItemLst.add(item);
        }
        TodoWriteTool tool=new TodoWriteTool();
        TodoWriteTool.TodoItems todoItems=new TodoWriteTool.TodoItems();
        todoItems.setTodos(todoItemLst);

        return tool.todoWrite(todoItems,project);

    }
}
