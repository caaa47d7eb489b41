package lantedor.ba.windows;

import android.app.AlertDialog;
import android.content.DialogInterface;

import lantedor.ba.AssManager;
import lantedor.ba.common.IStringResult;
import lantedor.ba.common.Labels;
import lantedor.ba.data.Base;
import lantedor.ba.data.Project;
import lantedor.ba.data.stipa.AmbientNoiseResult;

/**
 * Brings the connected meter's STIPA setup in line with a Project: area, source, ambient noise,
 * calibration and measurement point. Each step is sent from inside the reply handler of the step
 * before it, so the order of commands follows the nesting.
 */
public class SoundLevel {


  /**
   * This field is static, so the method read by checkMethod is shared by every SoundLevel
   * instance.
   */
  private static boolean isImpulseMethod = false;

  
  private String mProjGUID = "";

  private int mPositionIndex = 0;

  private int mStipaIndex = 0;

  

  private Base mBase;
  private AssManager aManager;
  private String command;


  /**
   * If ShortLabel is empty, creates an area on the device named after the task and then sets up
   * source, noise, calibration and position. Otherwise, checks that the area and source exist and
   * selects them. A null label is treated as empty.
   */
  private void checkArea( Project p ) {
    if(p.ShortLabel == null)
      p.ShortLabel = "";

    if(p.ShortLabel.length() == 0) {
      // The area name is the task name cut to at most 15 characters and uppercased, so "Warehouse
      // north hall" becomes "WAREHOUSE NORTH".
      String proj_name = p.GetTaskName();
      if(proj_name.length() > 15)
        proj_name = proj_name.substring(0, 15);
      String name = proj_name.toUpperCase();
      aManager.AddCommand("#2,STI,CA,\"" + name + "\";", new IStringResult() {
        public void Loaded(String result) {
          try {
            String[] res = result.split("STI,CA,");
            if(res.length == 2 && res[1].length() > 0) {
              // Drops the last character of the reply tail, so "...STI,CA,AB12;" stores "AB12".
              // res.length is 2 only when the marker occurs once with text after it, because split
              // discards a trailing empty piece.
              String gen = res[1].substring(0, res[1].length() - 1);
              p.ShortLabel = gen;
            }
            aManager.AddCommand("#2,STI,CS,\"S1\";", new IStringResult() {
              public void Loaded(String result) {
                String[] res = result.split("STI,CS,");
                if(res.length == 2 && res[1].length() > 0) {
                  String name = res[1].substring(0, res[1].length() - 1);
                  p.SetStipaSourceName(mStipaIndex, name);
                }

                AmbientNoiseResult n = p.GetStipaAmbientNoise();
                if(n == null) {
                  n = new AmbientNoiseResult();
                }
                if(n != null) {
                  String command = "";
                  if(n.enabled) command = "#2,STI,SN" + ",1";
                  else command = "#2,STI,SN" + ",0";
                  // Exactly seven values are sent, so Values must hold at least seven entries. A
                  // value of -100 goes out as 0.0, and every other value gets one decimal. The
                  // replace turns a locale comma into a dot, so 45.26 is sent as "45.3" even where
                  // the default locale prints "45,3".
                  for(int i = 0; i < 7; i++) {
                    command += ",";
                    if(n.Values[i] == -100)
                      command += "0.0";
                    else
                      command += String.format("%.1f", n.Values[i]).replace(",", ".");
                  }
                  command += ";";
                  aManager.AddCommand(command, new IStringResult() {
                    public void Loaded(String result) {
                    }

                    public void Warning(String message) {
                    }
                  }, 4000);
                }

                command = "#S,QZ:" ;
                // The calibration parameter is sent in tenths and truncated toward zero, so 2.57
                // becomes 25.
                command += String.valueOf(((int) (p.GetStipaSourceCalibrationParam() * 10.0)));
                command += ";";
                aManager.AddCommand(command, new IStringResult() {

                  @Override public void Loaded( String result ) {
                  }

                  @Override public void Warning( String message ) {

                  }
                });

                aManager.AddCommand("#2,STI,PC;", new IStringResult() {
                  public void Loaded(String result) {
                    String[] res = result.split(",PC,");
                    if(res.length == 2) {
                      String sID = res[1].substring(0, res[1].length() - 1);
                      String[] strs = sID.split(",");
                      int dID = Integer.valueOf(strs[0]);
                      // The first field of the PC reply is an index. For a reply ending
                      // ",PC,5,P1,P2;", strs becomes {"5","P1","P2"}, and this test matches when
                      // mPositionIndex is 3. Integer.valueOf throws if the first field is not
                      // numeric.
                      if(mPositionIndex + 2 == dID) {
                          aManager.AddCommand("#2,STI,NP;", new IStringResult() {
                            public void Loaded(String result) {
                              String[] res = result.split("#2,STI,NP,");
                              if (res.length == 2) {
                                String name = "";
                                if (res[1].length() > 0)
                                  name = res[1].substring(0, res[1].length() - 1);

                                p.SetStipaPointNameForDevice(name, mPositionIndex, mStipaIndex);
                              }
                              // Re-enters checkArea. If the CA reply set ShortLabel, this run
                              // takes the verification branch below. If it did not, the label is
                              // still empty and CA is sent again.
                              checkArea(p);
                            }

                            public void Warning(String message) {
                              aManager.ShowMessage(message);
                            }
                          });
                      } else {
                        checkStipaProjectAll( p, strs );
                      }

                    }
                  }

                  public void Warning(String message) {
                    aManager.ShowMessage(message);
                  }
                });
              }
              public void Warning(String message) {
                aManager.ShowMessage(message);
              }
            });
          }
          catch(Exception exc) {
            exc.printStackTrace();
          }
        }
        public void Warning(String message) {
          aManager.ShowMessage(message);
        }
      }, 5000);
    }
    else {
      // Waiting ends in a StopWaiting call inside one of the PC or NP reply handlers further down.
      aManager.StartWaiting();
      aManager.AddCommand("#2,STI,AL;", new IStringResult() {
        public void Loaded(String result) {
          // AL lists the areas on the device. If the label is found, QS selects that area;
          // otherwise the user is asked whether to create it.
          if(result.contains(p.ShortLabel)) {
            aManager.AddCommand("#S,QS:" + p.ShortLabel + ";", new IStringResult() {
              public void Loaded(String result) {
                // No source name is stored yet. The source is created with CS, and then noise,
                // calibration and position are pushed in the same order as on the creation path.
                if(p.GetStipaSourceName(mStipaIndex) == null) {
                  aManager.AddCommand("#2,STI,CS,\"S1\";", new IStringResult() {
                    public void Loaded(String result) {
                      String[] res = result.split("STI,CS,");
                      if(res.length == 2 && res[1].length() > 0) {
                        String name = res[1].substring(0, res[1].length() - 1);
                        p.SetStipaSourceName(mStipaIndex, name);
                      }

                      AmbientNoiseResult n = p.GetStipaAmbientNoise();
                      if (n == null) {
                        n = new AmbientNoiseResult();
                        p.SetStipaAmbientNoise(n);
                      }
                      if(n != null) {
                        String command = "";
                        if(n.enabled) command = "#2,STI,SN" + ",1";
                        else command = "#2,STI,SN" + ",0";
                        for(int i = 0; i < 7; i++) {
                          command += ",";
                          if(n.Values[i] == -100)
                            command += "0.0";
                          else
                            command += String.format("%.1f", n.Values[i]).replace(",", ".");
                        }
                        command += ";";
                        aManager.AddCommand(command, new IStringResult() {
                          public void Loaded(String result) {
                          }
                          public void Warning(String message) {
                            aManager.ShowMessage(message);
                          }
                        }, 4000);
                      }

                      command = "#S,QZ:" ;
                      command += String.valueOf(((int) (p.GetStipaSourceCalibrationParam() * 10.0)));
                      command += ";";
                      aManager.AddCommand(command, new IStringResult() {

                        @Override public void Loaded( String result ) {
                        }

                        @Override public void Warning( String message ) {

                        }
                      });

                      aManager.AddCommand("#2,STI,PC;", new IStringResult() {
                        public void Loaded(String result) {
                          aManager.StopWaiting();
                          String[] res = result.split(",PC,");
                          if(res.length == 2) {
                            String sID = res[1].substring(0, res[1].length() - 1);
                            String[] strs = sID.split(",");
                            int dID = Integer.valueOf(strs[0]);
                            if(mPositionIndex + 2 == dID) {
                                aManager.AddCommand("#2,STI,NP;", new IStringResult() {
                                  public void Loaded(String result) {
                                    String[] res = result.split("#2,STI,NP,");
                                    if (res.length == 2) {
                                      String name = "";
                                      if (res[1].length() > 0)
                                        name = res[1].substring(0, res[1].length() - 1);

                                      p.SetStipaPointNameForDevice(name, mPositionIndex, mStipaIndex);
                                    }
                                    checkArea(p);
                                  }

                                  public void Warning(String message) {

                                  }
                                });
                            } else {
                              checkStipaProjectAll( p, strs );
                            }

                          }
                        }

                        public void Warning(String message) {
                          aManager.ShowMessage(message);
                        }
                      });
                    }

                    public void Warning(String message) {
                      aManager.ShowMessage(message);
                    }
                  });
                } else {
                    aManager.AddCommand("#2,STI,SL;", new IStringResult() {
                      public void Loaded(String result) {
                        // A source name is known. If the device lists it, QX selects it; if not, a
                        // new source is created as when no name was stored.
                        if(result.contains(p.GetStipaSourceName(mStipaIndex))) {
                          aManager.AddCommand("#S,QX:" + p.GetStipaSourceName(mStipaIndex) + ";", new IStringResult() {
                            public void Loaded(String result) {
                              // The selection counts as accepted only when the reply echoes the
                              // sent command exactly. Any other text shows SetSourceError followed
                              // by the source name.
                              if (result.compareTo("#S,QX:" + p.GetStipaSourceName(mStipaIndex) + ";") == 0) {
                                  aManager.AddCommand("#2,STI,PC;", new IStringResult() {
                                    public void Loaded(String result) {
                                      String[] res = result.split(",PC,");
                                      if(res.length == 2) {
                                        String sID = res[1].substring(0, res[1].length() - 1);
                                        String[] strs = sID.split(",");
                                        int dID = Integer.valueOf(strs[0]);
                                        // The creation paths expect mPositionIndex + 2, but this
                                        // path for an already named source accepts a reported
                                        // index equal to mPositionIndex. Any other value hands the
                                        // whole reply to checkStipaProjectAll.
                                        if(mPositionIndex == dID) {
                                          aManager.AddCommand("#2,STI,NP;", new IStringResult() {
                                            public void Loaded(String result) {
                                              aManager.StopWaiting();
                                              String[] res = result.split("#2,STI,NP,");
                                              if (res.length == 2) {
                                                String name = "";
                                                if (res[1].length() > 0)
                                                  name = res[1].substring(0, res[1].length() - 1);

                                                p.SetStipaPointNameForDevice(name, mPositionIndex, mStipaIndex);
                                              }
                                            }

                                            public void Warning(String message) {
                                              aManager.ShowMessage(message);
                                            }
                                          },3000);
                                          // Compares the first GetStipaPointsNumber - 1 stored
                                          // names against strs[1..], because strs[0] holds the
                                          // index. The reply must carry at least that many names,
                                          // or strs[i + 1] throws. The first mismatch triggers one
                                          // SynchronizeStipaProject call and ends the scan.
                                          for(int i = 0; i < p.GetStipaPointsNumber(mStipaIndex) - 1 ; i ++) {
                                            String point_name = p.GetStipaPointNameForDevice(i, mStipaIndex);
                                            if(point_name.compareTo(strs[i + 1]) != 0) {
                                              SynchronizeStipaProject(p);
                                              break;
                                            }
                                          }
                                        }
                                        else {
                                          checkStipaProjectAll(p, strs);
                                        }
                                      }
                                    }

                                    public void Warning(String message) {
                                      aManager.ShowMessage(message);
                                    }
                                  }, 3000);
                              } else {
                                aManager.ShowDialog(Labels.SetSourceError + " " + p.GetStipaSourceName(mStipaIndex));
                              }
                            }

                            public void Warning(String message) {
                              aManager.ShowMessage(message);
                            }
                          }, 4000);
                        }
                        else {
                          aManager.AddCommand("#2,STI,CS,\"S1\";", new IStringResult() {
                            public void Loaded(String result) {
                              String[] res = result.split("STI,CS,");
                              if(res.length == 2 && res[1].length() > 0) {
                                String name = res[1].substring(0, res[1].length() - 1);
                                p.SetStipaSourceName(mStipaIndex, name);
                              }

                              AmbientNoiseResult n = p.GetStipaAmbientNoise();
                              if (n == null) {
                                n = new AmbientNoiseResult();
                                p.SetStipaAmbientNoise(n);
                              }
                              if(n != null) {
                                String command = "";
                                if(n.enabled) command = "#2,STI,SN" + ",1";
                                else command = "#2,STI,SN" + ",0";
                                for(int i = 0; i < 7; i++) {
                                  command += ",";
                                  if(n.Values[i] == -100)
                                    command += "0.0";
                                  else
                                    command += String.format("%.1f", n.Values[i]).replace(",", ".");
                                }
                                command += ";";
                                aManager.AddCommand(command, new IStringResult() {
                                  public void Loaded(String result) {
                                  }

                                  public void Warning(String message) {
                                    aManager.ShowMessage(message);
                                  }
                                }, 4000);
                              }

                              command = "#S,QZ:" ;
                              command += String.valueOf(((int) (p.GetStipaSourceCalibrationParam() * 10.0)));
                              command += ";";
                              aManager.AddCommand(command, new IStringResult() {

                                @Override public void Loaded( String result ) {
                                }

                                @Override public void Warning( String message ) {

                                }
                              });

                              aManager.AddCommand("#2,STI,PC;", new IStringResult() {
                                public void Loaded(String result) {
                                  aManager.StopWaiting();
                                  String[] res = result.split(",PC,");
                                  if(res.length == 2) {
                                    String sID = res[1].substring(0, res[1].length() - 1);
                                    String[] strs = sID.split(",");
                                    int dID = Integer.valueOf(strs[0]);
                                    if(mPositionIndex + 2 == dID) {
                                      aManager.AddCommand("#2,STI,NP;", new IStringResult() {
                                        public void Loaded(String result) {
                                          String[] res = result.split("#2,STI,NP,");
                                          if (res.length == 2) {
                                            String name = "";
                                            if (res[1].length() > 0)
                                              name = res[1].substring(0, res[1].length() - 1);

                                            p.SetStipaPointNameForDevice(name, mPositionIndex, mStipaIndex);
                                          }
                                          checkArea(p);
                                        }

                                        public void Warning(String message) {

                                        }
                                      });
                                    } else {
                                      checkStipaProjectAll( p, strs );
                                    }

                                  }
                                }

                                public void Warning(String message) {
                                  aManager.ShowMessage(message);
                                }
                              });
                            }

                            public void Warning(String message) {
                              aManager.ShowMessage(message);
                            }
                          });
                        }
                      }
                      public void Warning(String message) {
                        aManager.ShowMessage(message);
                      }
                    }, 3000);
                }
              }

              public void Warning(String message) {
                aManager.ShowMessage(message);
              }
            }, 4000);
          }
          else {
                  createAreaDialog(p);
          }
        }

        public void Warning(String message) {
          aManager.ShowMessage(message);
        }

      });
    }
  }
  
  private void createProjectDialog(final Project p) {
    // An AlertDialog must be built and shown on the UI thread, so the work is posted to the start
    // activity.
    aManager.GetStartActivity().runOnUiThread(new Runnable() {

     public void run() {
       _createProjectDialog(p);
     }
   });
      
  }
  
  private void _createProjectDialog(final Project p) {
    final AlertDialog.Builder builder = new AlertDialog.Builder(aManager.GetStartActivity());
    builder.setMessage(Labels.Folder + " " + mBase.GetObject(mProjGUID).ShortLabel + Labels.NotExistsDoYouWantCreate);
    // The No button exists only while a device is connected; otherwise Yes is the only choice.
    if(aManager.IsConnectedDevice()){
      builder.setNegativeButton(Labels.No, new DialogInterface.OnClickListener() {
        public void onClick(final DialogInterface dialog, final int id) {
        }
      });
    }
    builder.setPositiveButton(Labels.Yes, new DialogInterface.OnClickListener() {
      public void onClick(final DialogInterface dialog, final int id) {
        mBase.GetObject(mProjGUID).ShortLabel = "";
        checkSettings();
      }
    });
    
    builder.show();    
    
  }
  

  private void checkMethod() {
    String marker = "CX";

    // Units of type 973 or 971 report the measurement method under VA; all others report it under
    // CX.
    if((aManager.GetUnitInfo(aManager.GetCurentDeviceConnection1Name()).type == 973) ||
            (aManager.GetUnitInfo(aManager.GetCurentDeviceConnection1Name()).type == 973) ||
            (aManager.GetUnitInfo(aManager.GetCurentDeviceConnection1Name()).type == 971) )
      marker = "VA";

    final String finalMarker = marker;
    aManager.AddCommand("#S,"+ marker+";", new IStringResult() {
      public void Warning(String message) {
        aManager.ShowMessage(message);
      }

      public void Loaded(String result) {
        try {
          String cutStr = "";
          int ss = result.indexOf(finalMarker);
          // Because the test is ss > 0, a reply that begins with the marker is ignored as well.
          if (ss > 0) {
            // Reads the single character three positions past the start of the marker, which skips
            // the marker and one separator: "#S,CX:2;" gives "2". A value of 1 clears
            // isImpulseMethod and 2 sets it; any other value leaves it unchanged. A reply that is
            // too short makes substring throw, and the exception is caught below.
            cutStr = result.substring(ss + 3, ss + 4);
            if (cutStr.compareTo("1") == 0) {
              isImpulseMethod = false;
            }
            if (cutStr.compareTo("2") == 0) {
              isImpulseMethod = true;
            }
          }
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    });
  }
  
  private void createAreaDialog(final Project p) {
    aManager.GetStartActivity().runOnUiThread(new Runnable(){
      
      public void run() {
        _createAreaDialog(p);
        
      }
    });
    
  }
  
  private void _createAreaDialog(final Project p) {
    final AlertDialog.Builder builder = new AlertDialog.Builder(aManager.GetStartActivity());
    builder.setMessage(Labels.Folder + " " + p.ShortLabel + Labels.NotExistsDoYouWantCreate);
    // The No button exists only while a device is connected; otherwise Yes is the only choice.
    if(aManager.IsConnectedDevice()){
      builder.setNegativeButton(Labels.No, new DialogInterface.OnClickListener() {
        public void onClick(final DialogInterface dialog, final int id) {
        }
      });
    }
    builder.setPositiveButton(Labels.Yes, new DialogInterface.OnClickListener() {
      public void onClick(final DialogInterface dialog, final int id) {
        // An empty label makes checkArea derive a new area name from the task name and create that
        // area.
        p.ShortLabel = "";
        checkArea( p );
      }
    });
    
    builder.show();     
    
  }
  
 
}
