/*
 * Keeps the last playback position of each lecture in the local database through greenDAO, matched
 * to a lecture by its number (getNo). Callers choose between a plain insert, insert-or-replace and
 * update, and each of these decides conflicts by primary key.
 */
package com.dorlero.android.lib.template.ingang.domain.service;

import com.dorlero.android.lib.template.ingang.domain.DatabaseManagerIngang;
import com.dorlero.android.lib.template.ingang.domain.entity.Lecture;
import com.dorlero.android.lib.template.ingang.domain.entity.LectureLastPosition;
import com.dorlero.android.lib.template.ingang.domain.entity.LectureLastPositionDao;

import org.greenrobot.greendao.query.QueryBuilder;

public class LectureLastPositionService extends IngangGenericService {
    private static final String TAG = "LectureLastPositionService";

    public LectureLastPositionService(DatabaseManagerIngang databaseManager) {
        super(databaseManager);
    }

    public LectureLastPosition get(long lectureLastPositionId) { return mIngangDatabase.getIngangDaoSession().getLectureLastPositionDao().load(lectureLastPositionId); }

    /**
     * limit(1) makes unique() return the first match, or null if the lecture has no saved
     * position.
     */
    public LectureLastPosition getBy(Lecture lecture) {
        QueryBuilder<LectureLastPosition> builder = mIngangDatabase.getIngangDaoSession().getLectureLastPositionDao().queryBuilder();
        builder.where(LectureLastPositionDao.Properties.LectureNo.eq(lecture.getNo())).limit(1);
        return builder.build().unique();
    }

    /**
     * Replacement is decided by the entity's primary key, not by the lecture number. To overwrite
     * the row that getBy returned, the object must carry that row's id.
     */
    public void addOrReplace(LectureLastPosition lectureLastPosition) {
        mIngangDatabase.getIngangDaoSession().getLectureLastPositionDao().insertOrReplace(lectureLastPosition);
    }

    /**
     * Fails on a key that already exists; addOrReplace is the overwriting variant.
     */
    public void add(LectureLastPosition lectureLastPosition) {
        mIngangDatabase.getIngangDaoSession().getLectureLastPositionDao().insert(lectureLastPosition);
    }

    public void delete(LectureLastPosition lectureLastPosition) {
        mIngangDatabase.getIngangDaoSession().getLectureLastPositionDao().delete(lectureLastPosition);
    }

    /**
     * Writes by primary key, so the entity must already have its key set, for example from get or
     * getBy.
     */
    public void update(LectureLastPosition lectureLastPosition) {
        mIngangDatabase.getIngangDaoSession().getLectureLastPositionDao().update(lectureLastPosition);
    }
}
