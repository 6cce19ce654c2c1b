/*
 * Declares the persistence calls for download records keyed by url: add, remove, two kinds of
 * update, and reads.
 */
package com.telbetro.yinongbao.download.db;

import com.telbetro.yinongbao.download.entitis.ThreadInfo;

import java.util.List;

/**
 * 视频下载记录（按 url 一条）
 */
public interface ThreadDAO {

    void insertThread(ThreadInfo threadInfo);

    void deleteThread(String url);

    /** 保存文件总长度 */
    void updateThread(String url, double length);

    /** 保存已下载长度和完成标记 */
    void updateThread(String url, double start, int finished);

    List<ThreadInfo> queryThreads(String url);

    List<ThreadInfo> getAllThreads();
}
