/*
 * Appends code review comments and prompt debug entries to two .xlsx workbooks through Apache POI,
 * creating each file with a header row the first time it is written. Both flows take the same
 * path: a public entry method builds the file path and checks whether the file exists; if it does
 * not, a first-write method builds a new workbook with headers and hands off with start row 1;
 * otherwise the existing workbook is loaded and new rows go after its last used row. A shared
 * writer then fills one row per list element and rewrites the whole file. IO failures are logged
 * and not rethrown to the caller.
 */
package com.huawei.snap.chat.util;

import com.huawei.snap.chat.model.PromptDebugEntry;
import com.huawei.snap.chat.model.review.ReviewComment;
import com.intellij.openapi.application.PathManager;
import com.intellij.openapi.project.Project;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExcelUtil {
    private static final Logger log = LoggerFactory.getLogger(ExcelUtil.class);

    private ExcelUtil() {
    }

    public static void writeCodeReviewExcel(Project project, List<ReviewComment> reviewComments) {
        // The review workbook sits in the project's base directory, so each project keeps its own
        // file.
        String reviewFilePath = project.getBasePath() + File.separator + "code_review.xlsx";
        File file = new File(reviewFilePath);
        if (!file.exists()) {
            firstWriteReviewExcel(reviewComments, reviewFilePath);
            return;
        }
        try (FileInputStream inputStream = new FileInputStream(reviewFilePath);
             org.apache.poi.ss.usermodel.Workbook workbook = WorkbookFactory.create(inputStream)) {
            Sheet sheet = workbook.getSheetAt(0);
            // getLastRowNum is the zero-based index of the last row, so a sheet holding a header
            // plus three rows returns 3 and appending starts at row 4. Only the first sheet is
            // ever read or appended to.
            writeExcelReviewData(reviewComments, reviewFilePath, sheet, workbook, sheet.getLastRowNum() + 1);
        } catch (IOException e) {
            log.error("write review excel fail");
        }
    }

    /**
     * Builds a fresh workbook whose row 0 holds the eight header labels, then writes the data from
     * row 1. The workbook exists only in memory until writeExcelReviewData saves it to
     * reviewFilePath.
     */
    private static void firstWriteReviewExcel(List<ReviewComment> datas, String reviewFilePath) {
        try (org.apache.poi.ss.usermodel.Workbook workbook = new XSSFWorkbook()) {
            Sheet sheet = workbook.createSheet();
            Row headerRow = sheet.createRow(0);
            String[] columns = {"文件", "行号", "级别", "分类", "检视意见", "是否已交叉检视", "检视时间", "是否有效"};
            for (int i = 0; i < columns.length; i++) {
                Cell cell = headerRow.createCell(i);
                cell.setCellValue(columns[i]);
            }
            writeExcelReviewData(datas, reviewFilePath, sheet, workbook, 1);
        } catch (IOException e) {
            log.error("first write review excel fail");
        }
    }

    /**
     * Writes one row per comment, starting at startLine, then saves the whole workbook over
     * reviewFilePath. Callers pass 1 for a new file or lastRowNum + 1 when appending. An empty
     * list still rewrites the file with no new rows.
     */
    private static void writeExcelReviewData(List<ReviewComment> datas, String reviewFilePath,
                                       Sheet sheet, org.apache.poi.ss.usermodel.Workbook workbook,
                                       int startLine) {
        DateTimeFormatter SDF = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
        for (int i = 0; i < datas.size(); i++) {
            Row row = sheet.createRow(i + startLine);
            row.createCell(0).setCellValue(datas.get(i).getFilePath());
            // The line number is stored as text, not as a numeric cell.
            row.createCell(1).setCellValue(String.valueOf(datas.get(i).getLine()));
            row.createCell(2).setCellValue(datas.get(i).getSeverity());
            row.createCell(3).setCellValue(datas.get(i).getCategories());
            row.createCell(4).setCellValue(datas.get(i).getReviewComment());
            // The cross-check flag becomes one of two text labels rather than a boolean cell.
            row.createCell(5).setCellValue(datas.get(i).isCrossCheck() ? "是" : "否");
            // Each row is stamped with the time of this write, not with any time carried by the
            // comment.
            row.createCell(6).setCellValue(SDF.format(LocalDateTime.now()));
        }
        // Opening the output stream truncates the file, so the whole workbook, old rows included,
        // must be written in one go.
        try (FileOutputStream outputStream = new FileOutputStream(reviewFilePath)) {
            workbook.write(outputStream);
        } catch (IOException e) {
            log.error("write excel fail");
        }
    }

    public static void writePromptDebugExcel(List<PromptDebugEntry> promptDebugEntries) {
        // The debug workbook is shared by all projects and lives under the IDE system directory in
        // a plugins subfolder.
        String debugFilePath = PathManager.getSystemPath() + File.separator + "plugins" + File.separator + "debugPrompt.xlsx";
        File file = new File(debugFilePath);
        if (!file.exists()) {
            firstWriteExcel(promptDebugEntries, debugFilePath);
            return;
        }
        try (FileInputStream inputStream = new FileInputStream(debugFilePath);
             org.apache.poi.ss.usermodel.Workbook workbook = WorkbookFactory.create(inputStream)) {
            Sheet sheet = workbook.getSheetAt(0);
            writeExcelData(promptDebugEntries, debugFilePath, sheet, workbook, sheet.getLastRowNum() + 1);
        } catch (IOException e) {
            log.error("write excel fail");
        }
    }

    /**
     * Same first-write flow as the review file, with five header labels: send time, end time,
     * cost, prompt and answer.
     */
    private static void firstWriteExcel(List<PromptDebugEntry> datas, String debugFilePath) {
        try (org.apache.poi.ss.usermodel.Workbook workbook = new XSSFWorkbook()) {
            Sheet sheet = workbook.createSheet();
            Row headerRow = sheet.createRow(0);
            String[] columns = {"发送时间", "结束时间", "花费时间", "prompt", "回答"};
            for (int i = 0; i < columns.length; i++) {
                Cell cell = headerRow.createCell(i);
                cell.setCellValue(columns[i]);
            }
            writeExcelData(datas, debugFilePath, sheet, workbook, 1);
        } catch (IOException e) {
            log.error("first write excel fail");
        }
    }

    /**
     * Fills cells 0 to 4 of each row from the entry's getters in header order, then rewrites
     * debugPrompt.xlsx in full. The start row follows the same rule as the review writer.
     */
    private static void writeExcelData(List<PromptDebugEntry> datas, String debugFilePath,
                                       Sheet sheet, org.apache.poi.ss.usermodel.Workbook workbook,
                                       int startLine) {
        for (int i = 0; i < datas.size(); i++) {
            Row row = sheet.createRow(i + startLine);
            row.createCell(0).setCellValue(datas.get(i).getStartTime());
            row.createCell(1).setCellValue(datas.get(i).getEndTime());
            row.createCell(2).setCellValue(datas.get(i).getCostTime());
            row.createCell(3).setCellValue(datas.get(i).getPrompt());
            row.createCell(4).setCellValue(datas.get(i).getAnswer());
        }
        try (FileOutputStream outputStream = new FileOutputStream(debugFilePath)) {
            workbook.write(outputStream);
        } catch (IOException e) {
            log.error("write excel fail");
        }
    }

}
