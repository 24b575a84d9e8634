/*
 * Reads the bundled remote_controls raw resource as UTF-8 and returns each non-blank line split
 * into trimmed fields, in file order, so the header stays the first row.
 */
package com.drarorex.himolla.utilities;

import android.content.Context;

import com.drarorex.himolla.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads the remote model table that ships with the app (res/raw/remote_controls.csv): one row a
 * remote model, the header first.
 */
public class CSVReader {

    private Context context;

    public CSVReader(Context context) {
        this.context = context;
    }

    public List<String[]> readCSV() throws IOException {
        List<String[]> rows = new ArrayList<>();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                context.getResources().openRawResource(R.raw.remote_controls), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (!line.trim().isEmpty()) {
                    // Whitespace around each comma is dropped, so " ID , 1,0 " gives ["ID", "1",
                    // "0"]; split also drops trailing empty fields.
                    rows.add(line.trim().split("\\s*,\\s*"));
                }
            }
        }
        return rows;
    }
}
