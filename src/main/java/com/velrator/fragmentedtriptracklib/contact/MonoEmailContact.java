package com.velrator.fragmentedtriptracklib.contact;

import com.velrator.fragmentedtriptracklib.asynctasks.contacts.PhonebookContact;

/**
 * One phonebook contact with one of its emails: a contact with several emails gives one item each.
 */
public class MonoEmailContact {
    private final String displayName;
    private final String email;

    public MonoEmailContact(PhonebookContact c, int emailIndex) {
        displayName = c.getDisplayName();
        email = c.getEmails().get(emailIndex);
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getEmail() {
        return email;
    }

    /**
     * The email: the autocomplete's filter and the text put in the field on selection use it.
     */
    @Override
    public String toString() {
        return email;
    }
}
