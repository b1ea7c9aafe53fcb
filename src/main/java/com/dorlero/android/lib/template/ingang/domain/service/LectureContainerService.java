/*
 * Finds the lecture containers that hold a given lecture by joining the container table with the
 * container-lecture link table.
 */
package com.dorlero.android.lib.template.ingang.domain.service;

import com.dorlero.android.lib.template.ingang.domain.DatabaseManagerIngang;
import com.dorlero.android.lib.template.ingang.domain.entity.Lecture;
import com.dorlero.android.lib.template.ingang.domain.entity.LectureContainer;
import com.dorlero.android.lib.template.ingang.domain.entity.LectureContainerDao;
import com.dorlero.android.lib.template.ingang.domain.entity.LectureContainersWithLectures;
import com.dorlero.android.lib.template.ingang.domain.entity.LectureContainersWithLecturesDao;

import java.util.List;

import org.greenrobot.greendao.query.QueryBuilder;

public class LectureContainerService extends IngangGenericService {
    private static final String TAG = "LectureContainerService";

    /**
     * Fetched once in the constructor and reused by every query.
     */
    private LectureContainerDao mDao;

    public LectureContainerService(DatabaseManagerIngang databaseManager) {
        super(databaseManager);
        this.mDao = mIngangDatabase.getIngangDaoSession().getLectureContainerDao();
    }

    /**
     * Matches on the lecture's row id (getId), unlike the bookmark and last-position services,
     * which match on the lecture number. A lecture with no links gives an empty list. A container
     * linked to the lecture by more than one link row appears once per row, because the query is a
     * plain join.
     */
    public List<LectureContainer> getLectureIncludedList(Lecture lecture) {
        QueryBuilder<LectureContainer> builder = mDao.queryBuilder();
        // SQL: select * from LECTURE_CONTAINER join LECTURE_CONTAINERS_WITH_LECTURES on _id=LECTURE_CONTAINER_ID where LECTURE_ID=?
        builder.join(LectureContainersWithLectures.class, LectureContainersWithLecturesDao.Properties.LectureContainerId)
                .where(LectureContainersWithLecturesDao.Properties.LectureId.eq(lecture.getId()));
        return builder.list();
    }
}
