package com.torsavel.playday;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

/**
 * External info of a track, from a line "path,code,first name,last name" of external_tracks.csv.
 */
public class ExternalTrack {
    public final String code;
    public final String firstName;
    public final String lastName;

    public ExternalTrack(String code, String firstName, String lastName) {
        this.code = code;
        this.firstName = firstName;
        this.lastName = lastName;
    }

    // the info of the first line for the path, or null when there is none
    static ExternalTrack find(File file, String path) throws IOException {
        try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
            for (String line; (line = reader.readLine()) != null; ) {
                String[] fields = line.split(",", -1);
                if (fields.length >= 4 && fields[0].trim().equals(path)) {
                    return new ExternalTrack(fields[1].trim(), fields[2].trim(), fields[3].trim());
                }
            }
        }
        return null;
    }
}
