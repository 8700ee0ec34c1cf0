/*
 * Finds call cycles with Tarjan's strongly connected components over a call graph restricted to
 * same-class calls. Each cycle member is added to the caller's notInlinedMethod set. tarjan shares
 * cnt, dfn, low, stack and visit across its recursion. Once cycles are marked, getMaxInlineTimes
 * computes how deep a method's same-class calls can be inlined.
 */
package com.huawei.utcore.java.agent.bean;

import com.intellij.psi.PsiMethod;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.Stack;

/**
 * 方法调用环检测工具
 */
public class MethodCallCircleSearcher {
    private final PsiMethod testedMethod;
    private final Map<PsiMethod, Set<PsiMethod>> methodCalledMap;
    private final Set<PsiMethod> notInlinedMethod;
    /**
     * Discovery counter, bumped once per newly visited method.
     */
    private int cnt;
    /**
     * Order in which each method was first visited.
     */
    private final Map<PsiMethod, Integer> dfn;
    /**
     * Smallest discovery number reachable through methods still on the stack.
     */
    private final Map<PsiMethod, Integer> low;
    private final Stack<PsiMethod> stack;
    /**
     * Mirrors stack membership so on-stack checks need no stack scan.
     */
    private final Set<PsiMethod> visit;

    public MethodCallCircleSearcher(PsiMethod testedMethod,
                                    Map<PsiMethod, Set<PsiMethod>> methodCalledMap, Set<PsiMethod> notInlinedMethod) {
        this.testedMethod = testedMethod;
        this.methodCalledMap = methodCalledMap;
        this.notInlinedMethod = notInlinedMethod;

        cnt = 0;
        dfn = new HashMap<>();
        low = new HashMap<>();
        stack = new Stack<>();
        visit = new HashSet<>();
    }

    /**
     * 使用tarjan算法找出方法调用栈中存在的环（只要检测到了环，就将该方法标记为不内联方法）
     *
     * @param myTestedMethod 当前处理的方法
     */
    public void tarjan(PsiMethod myTestedMethod) {
        cnt++;
        dfn.put(myTestedMethod, cnt);
        low.put(myTestedMethod, cnt);
        stack.push(myTestedMethod);
        visit.add(myTestedMethod);

        if (methodCalledMap.containsKey(myTestedMethod)) {
            for (PsiMethod method : methodCalledMap.get(myTestedMethod)) {

                // Classes are compared by reference, so calls into any other class are skipped
                // entirely.
                if (method.getContainingClass() != myTestedMethod.getContainingClass()) {
                    continue;
                }

                // 直接递归调用的方法不内联
                if (Objects.equals(method, myTestedMethod)) {
                    notInlinedMethod.add(method);
                }

                // An unvisited callee is explored first, then its low value is pulled up into the
                // caller.
                if (!dfn.containsKey(method)) {
                    tarjan(method);
                    if (low.get(method) < low.get(myTestedMethod)) {
                        low.put(myTestedMethod, low.get(method));
                    }
                } else if (visit.contains(method)) {
                    if (dfn.get(method) < low.get(myTestedMethod)) {
                        low.put(myTestedMethod, dfn.get(method));
                    }
                }
            }
        }

        // This method is the root of a component; everything above it on the stack is popped.
        // single stays true only when the root is popped first, i.e. a one-method component, which
        // is marked only via the self-call check. For A calling B and B calling A: dfn A=1, B=2,
        // low B becomes 1, then both are popped and marked.
        if (Objects.equals(dfn.get(myTestedMethod), low.get(myTestedMethod))) {
            boolean single = true;
            while (true) {
                PsiMethod calledMethod = stack.pop();
                visit.remove(calledMethod);
                if (Objects.equals(calledMethod, myTestedMethod)) {
                    if (!single) {
                        notInlinedMethod.add(calledMethod);
                    }
                    break;
                } else {
                    notInlinedMethod.add(calledMethod);
                }
                single = false;
            }
        }
    }

    /**
     * 获取一个PsiMethod的最大内联次数
     *
     * @param myTestedMethod 当前处理的方法
     * @return 最大内联次数
     */
    public int getMaxInlineTimes(PsiMethod myTestedMethod) {
        // Cycle members return 0; otherwise the result is 1 plus the largest callee depth, and a
        // method with no same-class callees gives 0. For A calling B and B calling C: C=0, B=1,
        // A=2. The recursion ends only if tarjan has already marked every reachable cycle.
        if (notInlinedMethod.contains(myTestedMethod)) {
            return 0;
        }
        int maxInlineTimes = 0;
        if (methodCalledMap.containsKey(myTestedMethod)) {
            for (PsiMethod calledMethod : methodCalledMap.get(myTestedMethod)) {
                if (calledMethod.getContainingClass() != myTestedMethod.getContainingClass()) {
                    continue;
                }
                int inlineTimes = getMaxInlineTimes(calledMethod) + 1;
                if (inlineTimes > maxInlineTimes) {
                    maxInlineTimes = inlineTimes;
                }
            }
        }

        return maxInlineTimes;
    }
}
