/*
 * Links one course to its ordered lectures and resolves the related objects lazily through a
 * DaoSession that __setDaoSession supplies. The two to-one relations, regular and mini course,
 * share the single courseNo column, and the prefix of typedPk decides which one getCourse returns.
 * Each to-one value is cached with the courseNo it was loaded for and reloaded when courseNo
 * changes. The lecture list is queried by id once and kept until resetLectures or setLectures.
 * Lookups by index, lecture id or rank all read that list, so they need an attached session unless
 * the list was set directly.
 */
package com.dorlero.android.lib.template.ingang.domain.entity;

import android.util.Log;

import java.util.List;

import org.greenrobot.greendao.DaoException;

/**
 * 用于关联一门课程的所有讲座列表，是MiniCourse、RegularCourse和Lecture的中间媒介
 */
public class LectureContainer {
    /**
     * Tag for the Log.e calls in getByLectureId.
     */
    private static final String TAG = "LectureContainer";

    /**
     * Key used to query this container's lectures in getLectures.
     */
    private Long id;
    /**
     * 带类型前缀的键，例如：mc24，rc27
     */
    private String typedPk;

    /**
     * 序号
     */
    private int ordinal;

    /**
     * null means not loaded yet, and getLectures then queries for it.
     */
    private List<Lecture> lectures;

    private RegularCourse regularCourse;

    private MiniCourse miniCourse;

    /**
     * Foreign key read by both getRegularCourse and getMiniCourse, whichever kind of course
     * typedPk names.
     */
    private long courseNo;

    private transient DaoSession daoSession;

    private transient LectureContainerDao myDao;

    /**
     * The courseNo the cached regularCourse was loaded for. A mismatch with courseNo forces a
     * reload, and null means never resolved.
     */
    private transient Long regularCourse__resolvedKey;

    private transient Long miniCourse__resolvedKey;

    /**
     * 按lecture在container中的索引获取Lecture对象
     */
    public Lecture getByIndex(int index){
        List<Lecture> lectures =getLectures();
        if(lectures!=null&&!lectures.isEmpty()){
            // An index outside the list size throws IndexOutOfBoundsException. Only a null or
            // empty list yields null.
            return getLectures().get(index);
        }
        return null;
    }

    /**
     * 按lecture在container中的lectureId获取Lecture对象
     */
    public Lecture getByLectureId(long lectureId){
        List<Lecture> lectures =getLectures();
        if(lectures!=null&&!lectures.isEmpty()){
            // Logs the argument and each compared id at error level on every call.
            Log.e(TAG, "getByLectureId param id="+lectureId);
            for(Lecture lecture : getLectures()){
                Log.e(TAG, "lecture.getEntityId()="+lecture.getEntityId());
                // Returns the first lecture whose entity id equals the argument. null comes back
                // both for an empty list and for no match.
                if(lecture.getEntityId()==lectureId){
                    return lecture;
                }
            }
            Log.e(TAG, "getByLectureId() return NULL@@@@@@@@@@@@@@@@@@@@@@@");
            return null;
        }
        Log.e(TAG, "getByLectureId() return NULL!!!!!!!!!!!!!!!!!!!!!!");
        return null;
    }

    /**
     * 按lecture在container中的rank获取Lecture对象
     */
    public Lecture getByRank(int rank){
        List<Lecture> lectures =getLectures();
        if(lectures!=null&&!lectures.isEmpty()){
            for(Lecture lecture : getLectures()){
                // First lecture with the given rank wins if ranks repeat.
                if(lecture.getRank()==rank){
                    return lecture;
                }
            }
        }
        return null;
    }

    public Course getCourse(){
        // typedPk must not be null here. For example, "rc27" routes to getRegularCourse, which
        // loads by courseNo, not by the digits in typedPk. A prefix other than "rc" or "mc" gives
        // null.
        if(typedPk.startsWith("rc")){
            return getRegularCourse();
        }else if(typedPk.startsWith("mc")){
            return getMiniCourse();
        }
        else{
            return null;
        }
    }

    /**
     * To-one relationship, resolved on first access.
     */
    public RegularCourse getRegularCourse() {
        long __key = this.courseNo;
        // For example, with courseNo 27 and no resolved key, this loads key 27 and stores 27.
        // After setCourseNo(30) the keys differ and the next call loads 30. A missing row caches
        // null under that key, so it is not queried again until courseNo changes.
        if (regularCourse__resolvedKey == null
                || !regularCourse__resolvedKey.equals(__key)) {
            final DaoSession daoSession = this.daoSession;
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            RegularCourseDao targetDao = daoSession.getRegularCourseDao();
            // The load runs outside the lock, and only the swap of object and key is synchronized
            // so both change together.
            RegularCourse regularCourseNew = targetDao.load(__key);
            synchronized (this) {
                regularCourse = regularCourseNew;
                regularCourse__resolvedKey = __key;
            }
        }
        return regularCourse;
    }

    /** called by internal mechanisms, do not call yourself. */
    public void setRegularCourse(RegularCourse regularCourse) {
        if (regularCourse == null) {
            throw new DaoException(
                    "To-one property 'courseNo' has not-null constraint; cannot set to-one to null");
        }
        synchronized (this) {
            this.regularCourse = regularCourse;
            // Setting the course also moves courseNo. That makes miniCourse__resolvedKey stale, so
            // the next getMiniCourse reloads for the new key.
            courseNo = regularCourse.getNo();
            regularCourse__resolvedKey = courseNo;
        }
    }

    /**
     * To-one relationship, resolved on first access.
     */
    public MiniCourse getMiniCourse() {
        long __key = this.courseNo;
        if (miniCourse__resolvedKey == null
                || !miniCourse__resolvedKey.equals(__key)) {
            final DaoSession daoSession = this.daoSession;
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            MiniCourseDao targetDao = daoSession.getMiniCourseDao();
            MiniCourse miniCourseNew = targetDao.load(__key);
            synchronized (this) {
                miniCourse = miniCourseNew;
                miniCourse__resolvedKey = __key;
            }
        }
        return miniCourse;
    }

    /** called by internal mechanisms, do not call yourself. */
    public void setMiniCourse(MiniCourse miniCourse) {
        if (miniCourse == null) {
            throw new DaoException(
                    "To-one property 'courseNo' has not-null constraint; cannot set to-one to null");
        }
        synchronized (this) {
            this.miniCourse = miniCourse;
            // Likewise, this leaves regularCourse__resolvedKey stale for the next
            // getRegularCourse.
            courseNo = miniCourse.getNo();
            miniCourse__resolvedKey = courseNo;
        }
    }

    /**
     * To-many relationship, resolved on first access (and after reset).
     * Changes to to-many relations are not persisted, make changes to the target entity.
     */
    public List<Lecture> getLectures() {
        if (lectures == null) {
            final DaoSession daoSession = this.daoSession;
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            LectureDao targetDao = daoSession.getLectureDao();
            // Queried outside the lock. The second null check below keeps a list another thread
            // stored first and drops this one.
            List<Lecture> lecturesNew = targetDao._queryLectureContainer_Lectures(id);
            synchronized (this) {
                if (lectures == null) {
                    lectures = lecturesNew;
                }
            }
        }
        return lectures;
    }

    /**
     * Resets a to-many relationship, making the next get call to query for a fresh result.
     */
    public synchronized void resetLectures() {
        // Synchronized with the store in getLectures, so a reset is not lost against a concurrent
        // load.
        lectures = null;
    }

    /**
     * Convenient call for {@link org.greenrobot.greendao.AbstractDao#delete(Object)}.
     * Entity must attached to an entity context.
     */
    public void delete() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        // Requires an attached container, since myDao is only set through __setDaoSession or
        // setMyDao.
        myDao.delete(this);
    }

    /** Convenient call for {@link org.greenrobot.greendao.AbstractDao#refresh(Object)}.
     * Entity must attached to an entity context.
     */
    public void refresh() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.refresh(this);
    }

    /** Convenient call for {@link org.greenrobot.greendao.AbstractDao#update(Object)}.
     * Entity must attached to an entity context.
     */
    public void update() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.update(this);
    }

    /** called by internal mechanisms, do not call yourself. */
    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
        // Passing null detaches the container, clearing both the session and myDao.
        myDao = daoSession != null ? daoSession.getLectureContainerDao() : null;
    }

    public Long getId() {
        return id;
    }

    public String getTypedPk() {
        return typedPk;
    }

    public int getOrdinal() {
        return ordinal;
    }

    public long getCourseNo() {
        return courseNo;
    }

    public DaoSession getDaoSession() {
        return daoSession;
    }

    public LectureContainerDao getMyDao() {
        return myDao;
    }

    public Long getRegularCourse__resolvedKey() {
        return regularCourse__resolvedKey;
    }

    public Long getMiniCourse__resolvedKey() {
        return miniCourse__resolvedKey;
    }

    public void setId(Long id) {
        this.id = id;
    }
    public void setTypedPk(String typedPk) {
        this.typedPk = typedPk;
    }

    public void setOrdinal(int ordinal) {
        this.ordinal = ordinal;
    }

    /**
     * Replaces the cached list without touching the database, and getLectures then returns it
     * without querying.
     */
    public void setLectures(List<Lecture> lectures) {
        this.lectures = lectures;
    }

    /**
     * Does not clear the cached courses, but the changed key makes the next getter reload.
     */
    public void setCourseNo(long courseNo) {
        this.courseNo = courseNo;
    }



    protected boolean canEqual(final Object other) {
        // Lets a subclass refuse equality with a plain LectureContainer, since equals checks it
        // from the other side.
        return other instanceof LectureContainer;
    }

    @Override
    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof LectureContainer)) return false;
        final LectureContainer other = (LectureContainer) o;
        if (!other.canEqual(this)) return false;
        // Session, DAO and resolved-key fields are left out, so attached and detached copies of
        // the same row can be equal.
        final Object this$id = this.getId();
        final Object other$id = other.getId();
        if (this$id == null ? other$id != null : !this$id.equals(other$id)) return false;
        final Object this$typedPk = this.getTypedPk();
        final Object other$typedPk = other.getTypedPk();
        if (this$typedPk == null ? other$typedPk != null : !this$typedPk.equals(other$typedPk)) return false;
        if (this.getOrdinal() != other.getOrdinal()) return false;
        // The relations are compared as loaded, not through their getters, which throw on a
        // container without a session and query the database otherwise.
        final Object this$lectures = this.lectures;
        final Object other$lectures = other.lectures;
        if (this$lectures == null ? other$lectures != null : !this$lectures.equals(other$lectures)) return false;
        if (this.getCourseNo() != other.getCourseNo()) return false;
        final Object this$regularCourse = this.regularCourse;
        final Object other$regularCourse = other.regularCourse;
        if (this$regularCourse == null ? other$regularCourse != null : !this$regularCourse.equals(other$regularCourse))
            return false;
        final Object this$miniCourse = this.miniCourse;
        final Object other$miniCourse = other.miniCourse;
        if (this$miniCourse == null ? other$miniCourse != null : !this$miniCourse.equals(other$miniCourse))
            return false;
        return true;
    }

    @Override
    public int hashCode() {
        // Uses the fields of equals except the relations, which load lazily and can be reset, so
        // equal containers get equal hashes and a container's hash stays. Null fields count as 43.
        final int PRIME = 59;
        int result = 1;
        final Object $id = this.getId();
        result = result * PRIME + ($id == null ? 43 : $id.hashCode());
        final Object $typedPk = this.getTypedPk();
        result = result * PRIME + ($typedPk == null ? 43 : $typedPk.hashCode());
        result = result * PRIME + this.getOrdinal();
        final long $courseNo = this.getCourseNo();
        // Folds the long into an int by XORing its high and low halves. For example, courseNo 5
        // has zero high bits and contributes 5.
        result = result * PRIME + (int) ($courseNo >>> 32 ^ $courseNo);
        return result;
    }


    public void setDaoSession(final DaoSession daoSession) {
        // Unlike __setDaoSession, this leaves myDao unchanged.
        this.daoSession = daoSession;
    }

    public void setMyDao(final LectureContainerDao myDao) {
        this.myDao = myDao;
    }

    public void setRegularCourse__resolvedKey(final Long regularCourse__resolvedKey) {
        // Setting null forces the next getRegularCourse to reload.
        this.regularCourse__resolvedKey = regularCourse__resolvedKey;
    }

    public void setMiniCourse__resolvedKey(final Long miniCourse__resolvedKey) {
        this.miniCourse__resolvedKey = miniCourse__resolvedKey;
    }

    @Override
    public String toString() {
        // Goes through getLectures, getRegularCourse and getMiniCourse, so it may query the
        // database and throws DaoException on a detached container.
        return "LectureContainer(id=" + this.getId() + ", typedPk=" + this.getTypedPk() + ", ordinal=" + this.getOrdinal() + ", lectures=" + this.getLectures() + ", courseNo=" + this.getCourseNo() + ", regularCourse=" + this.getRegularCourse() + ", miniCourse=" + this.getMiniCourse() + ", daoSession=" + this.getDaoSession() + ", myDao=" + this.getMyDao() + ", regularCourse__resolvedKey=" + this.getRegularCourse__resolvedKey() + ", miniCourse__resolvedKey=" + this.getMiniCourse__resolvedKey() + ")";
    }
}
