/*
 * Holds one row that links a lecture container id to a lecture id.
 * LectureContainersWithLecturesDao reads and writes it, and sets the nullable id from the row id
 * after an insert.
 */
package com.dorlero.android.lib.template.ingang.domain.entity;

/**
 * Links a lecture to a container it is listed in (many-to-many between LectureContainer and
 * Lecture).
 */
public class LectureContainersWithLectures {

    /**
     * Null until the row is stored; the DAO's hasKey treats null as having no key yet.
     */
    private Long id;

    private long lectureContainerId;

    private long lectureId;

    public LectureContainersWithLectures(Long id, long lectureContainerId, long lectureId) {
        this.id = id;
        this.lectureContainerId = lectureContainerId;
        this.lectureId = lectureId;
    }

    public LectureContainersWithLectures() {
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public long getLectureContainerId() {
        return lectureContainerId;
    }

    public void setLectureContainerId(long lectureContainerId) {
        this.lectureContainerId = lectureContainerId;
    }

    public long getLectureId() {
        return lectureId;
    }

    public void setLectureId(long lectureId) {
        this.lectureId = lectureId;
    }
}
