/*
 * A plain holder for nine text fields of an account profile. It has no constructor logic, checks,
 * conversion or defaults, so each field stays null until its setter runs, and each getter returns
 * exactly what was last set.
 */
package com.ixrivik.objects;

/**
 * The profile of a signed-in account, as sent to the server's createUpdateUserAppJson.
 */
public class AccountUser {
    /**
     * Kept as text like every other field; nothing here checks that it is unique or non-empty.
     */
    private String userId;
    private String userName;
    private String gender;
    private String fullName;
    private String firstName;
    private String middleName;
    private String lastName;
    private String email;
    /**
     * Stored as given: no date format is parsed or enforced here.
     */
    private String birthDate;

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public String getFullName() {
        return fullName;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getMiddleName() {
        return middleName;
    }

    public void setMiddleName(String middleName) {
        this.middleName = middleName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getBirthDate() {
        return birthDate;
    }

    public void setBirthDate(String birthDate) {
        this.birthDate = birthDate;
    }
}
