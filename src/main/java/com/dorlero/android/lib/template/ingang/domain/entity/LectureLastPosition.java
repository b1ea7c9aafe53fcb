/*
 * Stores the last playback position and the video length for a lecture, linked to a Lecture
 * through lectureNo. getLecture loads the Lecture lazily through the attached DaoSession and
 * caches it until lectureNo changes. setLecture sets the object and lectureNo together.
 * __setDaoSession must have been called before getLecture, or getLecture throws.
 */
package com.dorlero.android.lib.template.ingang.domain.entity;

import org.greenrobot.greendao.DaoException;
import org.greenrobot.greendao.annotation.Entity;
import org.greenrobot.greendao.annotation.Id;
import org.greenrobot.greendao.annotation.NotNull;
import org.greenrobot.greendao.annotation.ToOne;
import org.greenrobot.greendao.annotation.Unique;

@Entity
public class LectureLastPosition {

    @Id
    @Unique
    private Long no;

    //마지막 재생 위치
    private long position;

    //영상 길이
    private long duration;

    /**
     * The join goes through lectureNo below. This field is filled only by getLecture or
     * setLecture.
     */
    @Unique
    @ToOne(joinProperty = "lectureNo")
    private Lecture lecture;

    private long lectureNo;


    public Long getNo() {
        return no;
    }

    public void setNo(Long no) {
        this.no = no;
    }

    public long getPosition() {
        return position;
    }

    public void setPosition(long position) {
        this.position = position;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public long getLectureNo() {
        return lectureNo;
    }

    public void setLectureNo(long lectureNo) {
        this.lectureNo = lectureNo;
    }

    public LectureLastPosition(Long no, long position, long duration, long lectureNo) {
        this.no = no;
        this.position = position;
        this.duration = duration;
        this.lectureNo = lectureNo;
    }

    public LectureLastPosition() {
    }

    /** To-one relationship, resolved on first access. */
    public Lecture getLecture() {
        // The cached lecture is reused only while lecture__resolvedKey equals the current
        // lectureNo. For example, after setLectureNo(7) with a cached key of 5, the next call
        // loads lecture 7.
        long __key = this.lectureNo;
        if (lecture__resolvedKey == null
                || !lecture__resolvedKey.equals(__key)) {
            final DaoSession daoSession = this.daoSession;
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            LectureDao targetDao = daoSession.getLectureDao();
            Lecture lectureNewTarget = targetDao.load(__key);
            // The lecture and its resolved key are set together under the lock, so no thread sees
            // a lecture paired with another key.
            synchronized (this) {
                lecture = lectureNewTarget;
                lecture__resolvedKey = __key;
            }
        }
        return lecture;
    }

    /** called by internal mechanisms, do not call yourself. */
    public void setLecture(@NotNull Lecture lecture) {
        if (lecture == null) {
            throw new DaoException(
                    "To-one property 'lectureNo' has not-null constraint; cannot set to-one to null");
        }
        synchronized (this) {
            this.lecture = lecture;
            // Copying the id keeps lectureNo and the cached key in step, so the next getLecture
            // returns this object without a load.
            lectureNo = lecture.getId();
            lecture__resolvedKey = lectureNo;
        }
    }

    /** called by internal mechanisms, do not call yourself. */
    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
    }

    /**
     * Both fields are transient runtime state: the key the cached lecture was loaded for, and the
     * session used to load it.
     */
    private transient Long lecture__resolvedKey;

    private transient DaoSession daoSession;

}
