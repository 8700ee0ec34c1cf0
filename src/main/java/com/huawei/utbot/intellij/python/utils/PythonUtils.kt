@file:JvmName("PythonUtils")

package com.huawei.utbot.intellij.python.utils

import com.intellij.openapi.module.ModuleUtilCore
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiFile
import com.intellij.testIntegration.TestFinderHelper
import com.jetbrains.python.psi.LanguageLevel
import com.jetbrains.python.psi.PyClass
import com.jetbrains.python.psi.PyDecorator
import com.jetbrains.python.psi.PyElement
import com.jetbrains.python.psi.PyElementGenerator
import com.jetbrains.python.psi.PyFile
import com.jetbrains.python.psi.PyFunction
import com.jetbrains.python.refactoring.classes.PyMemberInfoStorage
import com.jetbrains.python.refactoring.classes.membersManager.PyMemberInfo

import java.util.ArrayList
import java.util.Arrays
import java.util.Optional
import java.util.stream.Collectors

import org.apache.commons.lang3.StringUtils

fun isSkipCheckedFunction(function: PyFunction?): Boolean {
    // Null or unnamed functions count as skipped, which also makes the later non-null assertion on
    // the name hold.
    if (function == null || StringUtils.isEmpty(function.name)) return true
    // Any name starting with a double underscore is skipped, covering dunder methods as well as
    // mangled private ones.
    if (function.name!!.startsWith("__")) return true
    if (TestFinderHelper.isTest(function)) return true

    if (getDecorator(function, "property").isPresent) return true

    return false
}

fun getDecorator(function: PyFunction?, decoratorName: String): Optional<PyDecorator> {
    // Throws on a null function despite the nullable type; callers must pass a non-null value.
    val decoratorList = function!!.decoratorList ?: return Optional.empty()
    val decorator = decoratorList.findDecorator(decoratorName)
    if (decorator != null) return Optional.of(decorator)
    return Optional.empty()
}

fun isProjectFileExcludeLib(pyFile: PsiFile): Boolean {
    val project = pyFile.project
    val virtualFile = pyFile.containingFile.virtualFile

    return if (virtualFile != null && virtualFile.isValid) {
        // Passing false leaves library files out, so only project content counts.
        ModuleUtilCore.projectContainsFile(project, virtualFile, false)
    } else {
        false
    }
}

fun getAllFunctions(pyFile: PyFile): List<PyFunction> {
    var list: MutableList<PyFunction> = ArrayList()

    list.addAll(pyFile.topLevelFunctions)
    val classes = pyFile.topLevelClasses
    // Only methods of top-level classes are gathered; nested classes and functions inside
    // functions are not.
    classes.forEach { pyClass -> list.addAll(Arrays.asList(*pyClass.methods)) }

    list = filterMethod(pyFile.project, list)

    return list
}

private fun filterMethod(project: Project, functions: List<PyFunction>): MutableList<PyFunction> {
    val list = pyFunctionsToPyMemberInfo(project, functions).stream()
        .filter { en -> en.member is PyFunction }
        .map { en -> en.member as PyFunction }
        .collect(Collectors.toList())

    // Skip filtering runs after conversion, so dunder, test and property functions still pay the
    // member-info cost before being dropped.
    return list.stream().filter { en -> !isSkipCheckedFunction(en) }.collect(Collectors.toList())
}

fun pyFunctionsToPyMemberInfo(project: Project, functions: Collection<PyFunction>): List<PyMemberInfo<PyElement>> {
    val result = ArrayList<PyMemberInfo<PyElement>>()
    val outFunc = ArrayList<PyFunction>()

    for (function in functions) {
        val clazz = function.containingClass
        if (clazz != null) {
            val storage = PyMemberInfoStorage(clazz)

            result.addAll(
                storage.getClassMemberInfos(clazz).stream().filter { en -> en.member == function}
                    .collect(Collectors.toList()))
            continue
        }

        outFunc.add(function)
    }

    if (outFunc.isNotEmpty()) {
        result.addAll(globalPyFunctionsToPyMemberInfo(project, outFunc))
    }

    return result
}

private fun globalPyFunctionsToPyMemberInfo(project: Project, functions: Collection<PyFunction>): List<PyMemberInfo<PyElement>> {
    val generator = PyElementGenerator.getInstance(project)

    // Top-level functions are wrapped in a synthetic class so that member infos can be built for them
    val newClass = generator.createFromText(
        LanguageLevel.getDefault(),
        PyClass::class.java,
        "class __FakeWrapperUtBotClass_\$fakeClassName:\npass")

    // Copies of the functions are added to the synthetic class, so the returned infos point at
    // those copies, not the originals; the caller's type filter still keeps them as PyFunction.
    functions.forEach { en -> newClass.add(en) }

    val storage = PyMemberInfoStorage(newClass)
    return storage.getClassMemberInfos(newClass)
}
