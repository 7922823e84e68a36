// Stand-in for Firebase's FirebaseApp (not served here), with the members the Firebase plugin stand-ins read.
package com.google.firebase;

/** A named Firebase app and whether it collects data by default. */
public class FirebaseApp {
  private final String name;
  private final boolean dataCollectionDefaultEnabled;

  public FirebaseApp(String name, boolean dataCollectionDefaultEnabled) {
    this.name = name;
    this.dataCollectionDefaultEnabled = dataCollectionDefaultEnabled;
  }

  public String getName() {
    return name;
  }

  public boolean isDataCollectionDefaultEnabled() {
    return dataCollectionDefaultEnabled;
  }
}
