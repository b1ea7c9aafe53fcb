/*
 * Reads and writes lecture bookmarks through the greenDAO session that the base service holds.
 * Bookmarks are tied to a lecture by its number (getNo), not its row id, and within a lecture by
 * position. The lookups return null and the list comes back empty when nothing matches.
 */
package com.dorlero.android.lib.template.ingang.domain.service;

import com.dorlero.android.lib.template.ingang.domain.DatabaseManagerIngang;
import com.dorlero.android.lib.template.ingang.domain.entity.Lecture;
import com.dorlero.android.lib.template.ingang.domain.entity.LectureBookmark;
import com.dorlero.android.lib.template.ingang.domain.entity.LectureBookmarkDao;

import java.util.List;

import org.greenrobot.greendao.query.QueryBuilder;

public class LectureBookmarkService extends IngangGenericService {
    private static final String TAG = "LectureBookmarkService";

    public LectureBookmarkService(DatabaseManagerIngang databaseManager) {
        super(databaseManager);
    }

    public LectureBookmark get(long lectureBookmarkId) {
        return mIngangDatabase.getIngangDaoSession().getLectureBookmarkDao().load(lectureBookmarkId);
    }

    /**
     * Filters on the lecture number only, so every bookmark of that lecture comes back in the
     * database's order.
     */
    public List<LectureBookmark> getAllFrom(Lecture lecture) {
        QueryBuilder<LectureBookmark> builder = mIngangDatabase.getIngangDaoSession().getLectureBookmarkDao().queryBuilder();
        builder.where(LectureBookmarkDao.Properties.LectureNo.eq(lecture.getNo()));
        return builder.build().list();
    }

    /**
     * limit(1) keeps unique() from failing when two bookmarks share a lecture number and position;
     * the first row returned wins.
     */
    public LectureBookmark getBy(Lecture lecture, int position) {
        QueryBuilder<LectureBookmark> builder = mIngangDatabase.getIngangDaoSession().getLectureBookmarkDao().queryBuilder();
        builder.where(LectureBookmarkDao.Properties.LectureNo.eq(lecture.getNo()), LectureBookmarkDao.Properties.Position.eq(position)).limit(1);
        return builder.build().unique();
    }

    /**
     * A plain insert: unlike insertOrReplace, a row whose key already exists is not overwritten.
     */
    public void add(LectureBookmark lectureBookmark) {
        mIngangDatabase.getIngangDaoSession().getLectureBookmarkDao().insert(lectureBookmark);
    }

    public void delete(LectureBookmark lectureBookmark) {
        mIngangDatabase.getIngangDaoSession().getLectureBookmarkDao().delete(lectureBookmark);
    }
}
