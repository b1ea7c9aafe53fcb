package com.dorlero.android.lib.template.ingang.domain.entity;

import org.greenrobot.greendao.DaoException;
import org.greenrobot.greendao.annotation.Entity;
import org.greenrobot.greendao.annotation.Generated;
import org.greenrobot.greendao.annotation.Id;
import org.greenrobot.greendao.annotation.NotNull;
import org.greenrobot.greendao.annotation.ToOne;
import org.greenrobot.greendao.annotation.Unique;

@Entity
public class LectureBookmark {

    @Id
    @Unique
    private Long no;

    //북마크 초
    private int position;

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

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public long getLectureNo() {
        return lectureNo;
    }

    public void setLectureNo(long lectureNo) {
        this.lectureNo = lectureNo;
    }

    @Generated(hash = 666360200)
    public LectureBookmark(Long no, int position, long lectureNo) {
        this.no = no;
        this.position = position;
        this.lectureNo = lectureNo;
    }

    @Generated(hash = 1781431480)
    public LectureBookmark() {
    }

    /** To-one relationship, resolved on first access. */
    @Generated(hash = 1543074583)
    public Lecture getLecture() {
        long __key = this.lectureNo;
        if (lecture__resolvedKey == null
                || !lecture__resolvedKey.equals(__key)) {
            final DaoSession daoSession = this.daoSession;
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            LectureDao targetDao = daoSession.getLectureDao();
            Lecture lectureNewTarget = targetDao.load(__key);
            synchronized (this) {
                lecture = lectureNewTarget;
                lecture__resolvedKey = __key;
            }
        }
        return lecture;
    }

    /** called by internal mechanisms, do not call yourself. */
    @Generated(hash = 1425676685)
    public void setLecture(@NotNull Lecture lecture) {
        if (lecture == null) {
            throw new DaoException(
                    "To-one property 'lectureNo' has not-null constraint; cannot set to-one to null");
        }
        synchronized (this) {
            this.lecture = lecture;
            lectureNo = lecture.getId();
            lecture__resolvedKey = lectureNo;
        }
    }

    /**
     * Convenient call for {@link org.greenrobot.greendao.AbstractDao#delete(Object)}.
     * Entity must attached to an entity context.
     */
    @Generated(hash = 128553479)
    public void delete() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.delete(this);
    }

    /**
     * Convenient call for {@link org.greenrobot.greendao.AbstractDao#refresh(Object)}.
     * Entity must attached to an entity context.
     */
    @Generated(hash = 1942392019)
    public void refresh() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.refresh(this);
    }

    /**
     * Convenient call for {@link org.greenrobot.greendao.AbstractDao#update(Object)}.
     * Entity must attached to an entity context.
     */
    @Generated(hash = 713229351)
    public void update() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.update(this);
    }

    /** called by internal mechanisms, do not call yourself. */
    @Generated(hash = 1616767766)
    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
        myDao = daoSession != null ? daoSession.getLectureBookmarkDao() : null;
    }

    @Generated(hash = 122892222)
    private transient Long lecture__resolvedKey;

    @Generated(hash = 1339329606)
    private transient DaoSession daoSession;

    @Generated(hash = 1307966446)
    private transient LectureBookmarkDao myDao;

}
