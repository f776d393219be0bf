/*
 * Holds a registrant's name and e-mail, set once at construction and read by PostEmail for its
 * form.
 */
package objects;

public class User {

    private String name;
    private String email;

    public User(String name, String email) {
        this.name = name;
        this.email = email;
    }

    public String getName() {
        return name;
    }

    public String getEmail() {
        return email;
    }

}
