/*
 * Gson fills this phone-check reply by field name, mapping music_genres and cabin_temperatures
 * through SerializedName. Any field absent from the JSON stays false or null, so the lists and
 * user need checking before use. The nested classes carry only ids and display text, and User
 * exposes just its id.
 */
package com.lanbetec.customer.Models;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * The phone check: error is true when the number is not registered.
 */
public class UserResponse {

    private boolean error;
    private User user;
    @SerializedName("music_genres")
    private List<MusicGenre> musicGenres;
    @SerializedName("cabin_temperatures")
    private List<CabinTemperature> cabinTemperatures;

    public boolean isError() {
        return error;
    }

    public User getUser() {
        return user;
    }

    public List<MusicGenre> getMusicGenres() {
        return musicGenres;
    }

    public List<CabinTemperature> getCabinTemperatures() {
        return cabinTemperatures;
    }

    public static class User {
        private String id;

        public String getId() {
            return id;
        }
    }

    public static class MusicGenre {
        String id;
        String name;
    }

    public static class CabinTemperature {
        String id;
        String temperature;
    }
}
