/*
 * Holds one DAO per ingang entity for a single unit of work. The constructor clones each config
 * from DaoMaster's map and gives each clone its own identity scope of the requested type. It then
 * builds each DAO on its config and this session, and registers each DAO under its entity class.
 * The getters hand out those instances. Configs must be ready before the DAOs that use them, and
 * DAOs before they are registered, which is the order the constructor follows.
 */
package com.dorlero.android.lib.template.ingang.domain.entity;

import java.util.Map;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.AbstractDaoSession;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.identityscope.IdentityScopeType;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * {@inheritDoc}
 *
 * @see org.greenrobot.greendao.AbstractDaoSession
 */
public class DaoSession extends AbstractDaoSession {

    /**
     * These are copies owned by this session, so their identity caches are not shared with other
     * sessions from the same master.
     */
    private final DaoConfig lectureDaoConfig;
    private final DaoConfig lectureContainerDaoConfig;
    private final DaoConfig regularCourseDaoConfig;
    private final DaoConfig miniCourseDaoConfig;
    private final DaoConfig specialCourseDaoConfig;
    private final DaoConfig coursePaymentDaoConfig;
    private final DaoConfig capturableAppDaoConfig;
    private final DaoConfig lectureBookmarkDaoConfig;
    private final DaoConfig lectureLastPositionDaoConfig;
    private final DaoConfig lectureContainersWithLecturesDaoConfig;

    /**
     * Each DAO gets this session, which it can hand to the entities it attaches (see
     * LectureContainerDao.attachEntity).
     */
    private final LectureDao lectureDao;
    private final LectureContainerDao lectureContainerDao;
    private final RegularCourseDao regularCourseDao;
    private final MiniCourseDao miniCourseDao;
    private final SpecialCourseDao specialCourseDao;
    private final CoursePaymentDao coursePaymentDao;
    private final CapturableAppDao capturableAppDao;
    private final LectureBookmarkDao lectureBookmarkDao;
    private final LectureLastPositionDao lectureLastPositionDao;
    private final LectureContainersWithLecturesDao lectureContainersWithLecturesDao;

    public DaoSession(Database db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig>
            daoConfigMap) {
        super(db);

        // get returns null for a DAO class that DaoMaster did not register, and clone would then
        // throw a NullPointerException. Cloning keeps the cache set up next private to this
        // session.
        lectureDaoConfig = daoConfigMap.get(LectureDao.class).clone();
        // The type decides caching. Session caches loaded entities by key for this session's
        // lifetime, while None keeps no cache.
        lectureDaoConfig.initIdentityScope(type);

        lectureContainerDaoConfig = daoConfigMap.get(LectureContainerDao.class).clone();
        lectureContainerDaoConfig.initIdentityScope(type);

        regularCourseDaoConfig = daoConfigMap.get(RegularCourseDao.class).clone();
        regularCourseDaoConfig.initIdentityScope(type);

        miniCourseDaoConfig = daoConfigMap.get(MiniCourseDao.class).clone();
        miniCourseDaoConfig.initIdentityScope(type);

        specialCourseDaoConfig = daoConfigMap.get(SpecialCourseDao.class).clone();
        specialCourseDaoConfig.initIdentityScope(type);

        coursePaymentDaoConfig = daoConfigMap.get(CoursePaymentDao.class).clone();
        coursePaymentDaoConfig.initIdentityScope(type);

        capturableAppDaoConfig = daoConfigMap.get(CapturableAppDao.class).clone();
        capturableAppDaoConfig.initIdentityScope(type);

        lectureBookmarkDaoConfig = daoConfigMap.get(LectureBookmarkDao.class).clone();
        lectureBookmarkDaoConfig.initIdentityScope(type);

        lectureLastPositionDaoConfig = daoConfigMap.get(LectureLastPositionDao.class).clone();
        lectureLastPositionDaoConfig.initIdentityScope(type);

        lectureContainersWithLecturesDaoConfig = daoConfigMap.get(LectureContainersWithLecturesDao.class).clone();
        lectureContainersWithLecturesDaoConfig.initIdentityScope(type);

        // The DAOs are built only after every config has its identity scope, since each DAO reads
        // its scope from its config.
        lectureDao = new LectureDao(lectureDaoConfig, this);
        lectureContainerDao = new LectureContainerDao(lectureContainerDaoConfig, this);
        regularCourseDao = new RegularCourseDao(regularCourseDaoConfig, this);
        miniCourseDao = new MiniCourseDao(miniCourseDaoConfig, this);
        specialCourseDao = new SpecialCourseDao(specialCourseDaoConfig, this);
        coursePaymentDao = new CoursePaymentDao(coursePaymentDaoConfig, this);
        capturableAppDao = new CapturableAppDao(capturableAppDaoConfig, this);
        lectureBookmarkDao = new LectureBookmarkDao(lectureBookmarkDaoConfig, this);
        lectureLastPositionDao = new LectureLastPositionDao(lectureLastPositionDaoConfig, this);
        lectureContainersWithLecturesDao = new LectureContainersWithLecturesDao(lectureContainersWithLecturesDaoConfig, this);

        // Registration maps each entity class to its DAO, so the session's generic calls such as
        // insert or load can find the right DAO from an entity or its class. An entity type not
        // listed here cannot go through those calls.
        registerDao(Lecture.class, lectureDao);
        registerDao(LectureContainer.class, lectureContainerDao);
        registerDao(RegularCourse.class, regularCourseDao);
        registerDao(MiniCourse.class, miniCourseDao);
        registerDao(SpecialCourse.class, specialCourseDao);
        registerDao(CoursePayment.class, coursePaymentDao);
        registerDao(CapturableApp.class, capturableAppDao);
        registerDao(LectureBookmark.class, lectureBookmarkDao);
        registerDao(LectureLastPosition.class, lectureLastPositionDao);
        registerDao(LectureContainersWithLectures.class, lectureContainersWithLecturesDao);
    }

    /**
     * Each getter returns the one instance built in the constructor, so repeated calls share the
     * same identity cache.
     */
    public LectureDao getLectureDao() {
        return lectureDao;
    }

    public LectureContainerDao getLectureContainerDao() {
        return lectureContainerDao;
    }

    public RegularCourseDao getRegularCourseDao() {
        return regularCourseDao;
    }

    public MiniCourseDao getMiniCourseDao() {
        return miniCourseDao;
    }

    public SpecialCourseDao getSpecialCourseDao() {
        return specialCourseDao;
    }

    public CoursePaymentDao getCoursePaymentDao() {
        return coursePaymentDao;
    }

    public CapturableAppDao getCapturableAppDao() {
        return capturableAppDao;
    }

    public LectureBookmarkDao getLectureBookmarkDao() {
        return lectureBookmarkDao;
    }

    public LectureLastPositionDao getLectureLastPositionDao() {
        return lectureLastPositionDao;
    }

    public LectureContainersWithLecturesDao getLectureContainersWithLecturesDao() {
        return lectureContainersWithLecturesDao;
    }
}
