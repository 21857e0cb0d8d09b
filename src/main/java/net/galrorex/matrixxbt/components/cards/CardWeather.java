/*
 * Provides a Swing panel for the cloud simulation settings: three sliders for cloud duration,
 * clouds per day and dimming, an on/off checkbox, a preview button, and apply and reset buttons.
 * Slider positions run from 0 to 100 and are mapped onto each setting's range. Each slider's
 * change listener calls a synch method, which caches the mapped whole number in a field and shows
 * it in a label. getInformation reads the three settings with blocking GET requests on
 * Globals.gMessageQueue and moves the sliders, which refreshes the cached values; apply sends
 * those cached values back with SET requests. Callers must call init after construction so the
 * cached values and number labels match the sliders before the first read.
 */
package net.galrorex.matrixxbt.components.cards;

import javax.swing.JOptionPane;
import javax.swing.JSlider;

import net.galrorex.matrixxbt.global.Features;
import net.galrorex.matrixxbt.global.Globals;
import net.galrorex.matrixxbt.helper.Request;

public class CardWeather extends javax.swing.JPanel {

    /**
     * Each setting's range is mapped onto a slider position from 0 to 100. getInformation divides
     * by the MAX value only, so the round trip between device value and slider position holds only
     * while every MIN stays 0.
     */
    private final int MIN_CLOUD_DURATION = 0;
    private final int MAX_CLOUD_DURATION = 60; // in sec

    /**
     * Clouds per day uses the same 0 to 100 span as the slider, so each position maps to exactly
     * one count.
     */
    private final int MIN_CLOUDS_PER_DAY = 0;
    private final int MAX_CLOUDS_PER_DAY = 100;

    /**
     * Dimming is a percentage, so slider position and sent value are equal.
     */
    private final int MIN_CLOUD_DIMMING = 0;
    private final int MAX_CLOUD_DIMMING = 100;

    /**
     * Creates new form CardWeather
     */
    public CardWeather() {
        // The generated code fills the labels with fixed German texts, and updateLanguage then
        // replaces them with texts from the resource bundle.
        initComponents();
        updateLanguage();
    }
    
    /**
     * The synch calls come first so the cached values and labels match the slider positions even
     * if the device read fails. They also cover a device value that equals the current position,
     * because setValue fires no change event when the value is unchanged.
     */
    public void init()
    {
        synchCloudDuration();
        synchCloudDimming();
        synchCloudsPerDay();
        getInformation();
    }

    /**
     * Relabels the panel on every validate, so revalidating after a change of default locale shows
     * the texts of the matching bundle.
     */
    @Override
    public void validate() {
        updateLanguage();
        super.validate();
    }
    
    private void updateLanguage()
    {
        // getBundle uses the default locale, and getString throws MissingResourceException for an
        // unknown key, which would abort the constructor.
        lbCloudSim.setText(java.util.ResourceBundle.getBundle("Bundle").getString("cloud_simulation"));
        lbCloudDimmingText.setText(java.util.ResourceBundle.getBundle("Bundle").getString("eclipse"));
        lbCloudDurationText.setText(java.util.ResourceBundle.getBundle("Bundle").getString("cloud_time_seconds"));
        lbCloudsDayText.setText(java.util.ResourceBundle.getBundle("Bundle").getString("clouds_per_day"));
        lbCloudStart.setText(java.util.ResourceBundle.getBundle("Bundle").getString("start_cloud"));
        btnCloudStart.setText(java.util.ResourceBundle.getBundle("Bundle").getString("preview"));
        chbCloudSim.setText(java.util.ResourceBundle.getBundle("Bundle").getString("on"));
        btnApply.setText(java.util.ResourceBundle.getBundle("Bundle").getString("ok"));
        btnReset.setText(java.util.ResourceBundle.getBundle("Bundle").getString("reset"));
    }

    public void getInformation()
    {
        // This timeout is passed to each of the three GET requests separately.
        int timeoutMillis = 1500;
        // Request Cloud Dimming:
        try
        {
            // The first answer parameter is parsed as a float. A missing answer or a non-numeric
            // answer throws and ends the method at the empty catch, leaving the remaining sliders
            // unchanged and showing no message.
            Request r = Globals.gMessageQueue.sendBlockMessage(new Request("GET", "CLOUDDIMMING", "0"), timeoutMillis);
            // A dimming answer of "20" gives 20/100*100 = 20. setValue clamps to the slider's 0 to
            // 100 range, and a changed value fires the listener, which updates mCloudDimmingVal
            // and its label.
            int progress = Math.round((Float.parseFloat(r.getAnswerParameter(0))/MAX_CLOUD_DIMMING)*100.0f);
            slCloudDimming.setValue(progress);
        
            // Request Cloud Duration:
            r = Globals.gMessageQueue.sendBlockMessage(new Request("GET", "CLOUDDURATION", "0"), timeoutMillis);
            // The answer is in seconds (0 to 60) and is scaled to slider percent. For example,
            // "30" becomes 30/60*100 = 50, and synchCloudDuration maps 50 back to 30 seconds.
            progress = Math.round((Float.parseFloat(r.getAnswerParameter(0))/MAX_CLOUD_DURATION)*100.0f);
            slCloudDuration.setValue(progress);

            // Request Clouds Per Day:
            r = Globals.gMessageQueue.sendBlockMessage(new Request("GET", "CLOUDSPERDAY", "0"), timeoutMillis);
            // An answer of "25" gives position 25, and synchCloudsPerDay maps it back to 25.
            progress = Math.round((Float.parseFloat(r.getAnswerParameter(0))/MAX_CLOUDS_PER_DAY)*100.0f);
            slCloudsDay.setValue(progress);
            // The raw answer is parsed again as an integer for the checkbox. An answer with a
            // fraction, such as "2.5", throws here after the slider has already moved, so the
            // checkbox keeps its old state.
            int cloudsperday = Integer.parseInt(r.getAnswerParameter(0));

            // The checkbox is ticked only when the device reports at least one cloud per day. This
            // mirrors apply, which switches the simulation off by sending 0.
            chbCloudSim.setSelected(cloudsperday>0);
        }
        catch(Exception e){}
    }

    /**
     * Maps a slider position from 0 to 100 linearly onto [min, max]. For example, position 50 on 0
     * to 60 gives 30.0. Callers round to the nearest whole number, so position 99 on 0 to 60 gives
     * 59.4, which becomes 59.
     */
    private float getSeekBarValue(JSlider sl, float min, float max)
    {
        return min+(sl.getValue()/100.0f)*(max-min);
    }

    /**
     * Cached in whole seconds. It is updated only by synchCloudDuration, so it always mirrors the
     * slider, including values set by getInformation.
     */
    private int mCloudDurationVal = 0;
    private void synchCloudDuration()
    {
        // Rounding to the nearest second means the label and the value sent never show a fraction,
        // and a duration loaded by getInformation maps back to the same seconds.
        mCloudDurationVal = Math.round(getSeekBarValue(slCloudDuration, MIN_CLOUD_DURATION, MAX_CLOUD_DURATION));
        lbCloudDuration.setText(String.valueOf(mCloudDurationVal));
    }

    /**
     * Whole clouds per day from 0 to 100, kept in step with slCloudsDay by its change listener and
     * read by apply.
     */
    private int mCloudsPerDayVal = 0;
    private void synchCloudsPerDay()
    {
        mCloudsPerDayVal = Math.round(getSeekBarValue(slCloudsDay, MIN_CLOUDS_PER_DAY, MAX_CLOUDS_PER_DAY));
        lbCloudsDay.setText(String.valueOf(mCloudsPerDayVal));
    }

    /**
     * Whole percent from 0 to 100, kept in step with slCloudDimming by its change listener. It is
     * read by both apply and the preview button.
     */
    private int mCloudDimmingVal = 0;
    private void synchCloudDimming()
    {
        mCloudDimmingVal = Math.round(getSeekBarValue(slCloudDimming, MIN_CLOUD_DIMMING, MAX_CLOUD_DIMMING));
        // Only the label gets the percent sign; the cached number stays plain for the requests.
        lbCloudDimming.setText(String.valueOf(mCloudDimmingVal)+"%");
    }

    /**
     * This method is called from within the constructor to initialize the form.
     * WARNING: Do NOT modify this code. The content of this method is always
     * regenerated by the Form Editor.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        lbCloudSim = new javax.swing.JLabel();
        chbCloudSim = new javax.swing.JCheckBox();
        lbCloudDurationText = new javax.swing.JLabel();
        lbCloudsDayText = new javax.swing.JLabel();
        lbCloudDimmingText = new javax.swing.JLabel();
        lbCloudStart = new javax.swing.JLabel();
        // The sliders use JSlider defaults, range 0 to 100 with a start value of 50, which is the
        // range getSeekBarValue assumes. After init, and before any device answer, the cached
        // values are therefore 30 seconds, 50 clouds and 50 percent.
        slCloudDuration = new javax.swing.JSlider();
        slCloudsDay = new javax.swing.JSlider();
        slCloudDimming = new javax.swing.JSlider();
        btnCloudStart = new javax.swing.JButton();
        lbCloudDuration = new javax.swing.JLabel();
        lbCloudsDay = new javax.swing.JLabel();
        lbCloudDimming = new javax.swing.JLabel();
        btnApply = new javax.swing.JButton();
        btnReset = new javax.swing.JButton();

        // These texts and the number texts below are placeholders: updateLanguage overwrites the
        // descriptive texts, and init overwrites the numbers, which until then show "60", "0" and
        // "20%" regardless of slider position.
        lbCloudSim.setText("Wolkensimulaion");

        chbCloudSim.setText("Eingeschaltet");

        lbCloudDurationText.setText("Wolkendauer in Sekunden");

        lbCloudsDayText.setText("Wolkenanzahl pro Tag");

        lbCloudDimmingText.setText("Verdunkelung");

        lbCloudStart.setText("Wolke auslösen");

        // Each listener fires both for user drags and for setValue calls from getInformation, so
        // the cached fields follow both.
        slCloudDuration.addChangeListener(new javax.swing.event.ChangeListener() {
            public void stateChanged(javax.swing.event.ChangeEvent evt) {
                slCloudDurationStateChanged(evt);
            }
        });

        slCloudsDay.addChangeListener(new javax.swing.event.ChangeListener() {
            public void stateChanged(javax.swing.event.ChangeEvent evt) {
                slCloudsDayStateChanged(evt);
            }
        });

        slCloudDimming.addChangeListener(new javax.swing.event.ChangeListener() {
            public void stateChanged(javax.swing.event.ChangeEvent evt) {
                slCloudDimmingStateChanged(evt);
            }
        });

        btnCloudStart.setText("Start");
        // The preview button sends the current cached dimming and duration, whether or not the
        // checkbox is ticked or apply has been pressed.
        btnCloudStart.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnCloudStartActionPerformed(evt);
            }
        });

        lbCloudDuration.setText("60");

        lbCloudsDay.setText("0");

        lbCloudDimming.setText("20%");

        btnApply.setText("Übernehmen");
        // Apply writes the cached values to the device and reports the outcome in a dialog.
        btnApply.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnApplyActionPerformed(evt);
            }
        });

        btnReset.setText("Zurücksetzen");
        // Reset discards slider changes that were not applied by reading the device values again.
        btnReset.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnResetActionPerformed(evt);
            }
        });

        // Horizontally: a title row with the checkbox pushed right, then three columns for the
        // descriptions, the numbers, and the sliders with the preview button, then the two 118
        // pixel buttons aligned right.
        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(lbCloudSim)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addComponent(chbCloudSim))
                    .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                        .addGap(0, 0, Short.MAX_VALUE)
                        .addComponent(btnApply, javax.swing.GroupLayout.PREFERRED_SIZE, 118, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(btnReset, javax.swing.GroupLayout.PREFERRED_SIZE, 118, javax.swing.GroupLayout.PREFERRED_SIZE))
                    .addGroup(layout.createSequentialGroup()
                        .addGap(10, 10, 10)
                        .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                            .addComponent(lbCloudDurationText)
                            .addComponent(lbCloudDimmingText)
                            .addComponent(lbCloudStart)
                            .addComponent(lbCloudsDayText))
                        .addGap(6, 6, 6)
                        .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                            .addComponent(lbCloudsDay)
                            .addComponent(lbCloudDimming)
                            .addComponent(lbCloudDuration))
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, 92, Short.MAX_VALUE)
                        .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                            .addComponent(btnCloudStart, javax.swing.GroupLayout.Alignment.TRAILING, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                            .addComponent(slCloudDuration, javax.swing.GroupLayout.DEFAULT_SIZE, 370, Short.MAX_VALUE)
                            .addComponent(slCloudsDay, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                            .addComponent(slCloudDimming, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))))
                .addContainerGap())
        );
        // Vertically, lbCloudDuration sits beside the whole slider block, top-aligned with the
        // duration row. A stretchable gap pushes the apply and reset buttons to the bottom.
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(lbCloudSim)
                    .addComponent(chbCloudSim))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addGroup(layout.createSequentialGroup()
                        .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                            .addComponent(lbCloudDurationText)
                            .addComponent(slCloudDuration, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                            .addComponent(slCloudsDay, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                            .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                                .addComponent(lbCloudsDayText)
                                .addComponent(lbCloudsDay)))
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                            .addComponent(slCloudDimming, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                            .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                                .addComponent(lbCloudDimmingText)
                                .addComponent(lbCloudDimming)))
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                            .addComponent(lbCloudStart)
                            .addComponent(btnCloudStart)))
                    .addComponent(lbCloudDuration))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, 123, Short.MAX_VALUE)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(btnApply)
                    .addComponent(btnReset))
                .addContainerGap())
        );
    }// </editor-fold>//GEN-END:initComponents

    private void slCloudDurationStateChanged(javax.swing.event.ChangeEvent evt) {//GEN-FIRST:event_slCloudDurationStateChanged
        synchCloudDuration();
    }//GEN-LAST:event_slCloudDurationStateChanged

    private void slCloudsDayStateChanged(javax.swing.event.ChangeEvent evt) {//GEN-FIRST:event_slCloudsDayStateChanged
        synchCloudsPerDay();
    }//GEN-LAST:event_slCloudsDayStateChanged

    private void slCloudDimmingStateChanged(javax.swing.event.ChangeEvent evt) {//GEN-FIRST:event_slCloudDimmingStateChanged
        synchCloudDimming();
    }//GEN-LAST:event_slCloudDimmingStateChanged

    private void btnCloudStartActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnCloudStartActionPerformed
        // The values are sent as dimming first, then duration. This matches neither the order nor
        // the request form used by apply.
        Globals.gMessageQueue.addMessage("CLOUD", String.valueOf(mCloudDimmingVal), String.valueOf(mCloudDurationVal));
    }//GEN-LAST:event_btnCloudStartActionPerformed

    private void btnApplyActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnApplyActionPerformed
        int timeoutMillis = 1500;
        // Stays false if any request throws, which selects the error dialog below.
        boolean success = false;
        
        try {
            // The checkbox has no listener of its own and does not disable the sliders; it is read
            // only here and set only in getInformation.
            if (chbCloudSim.isSelected() == false)
            {
                // Switching off sends only a clouds per day value of 0. The duration and dimming
                // stored on the device are left as they were.
                Globals.gMessageQueue.sendBlockMessage(new Request("SET", "CLOUDSPERDAY", "0", "0"), timeoutMillis);
            }
            else
            {
                // The requests run in the order duration, clouds per day, dimming. An exception in
                // one skips those after it, while the ones already sent stay applied.
                Globals.gMessageQueue.sendBlockMessage(new Request("SET", "CLOUDDURATION", "0", String.valueOf(mCloudDurationVal)), timeoutMillis);
                Globals.gMessageQueue.sendBlockMessage(new Request("SET", "CLOUDSPERDAY", "0", String.valueOf(mCloudsPerDayVal)), timeoutMillis);
                Globals.gMessageQueue.sendBlockMessage(new Request("SET", "CLOUDDIMMING", "0", String.valueOf(mCloudDimmingVal)), timeoutMillis);
            }
            // Success means only that no request threw; the returned Request answers are not
            // checked.
            success = true;
        } catch (Exception exp) {
            // Only the exception message is logged. The user sees the generic error dialog.
            Features.Log(exp.getMessage());
        }

        if (success) {
            // A null parent gives the dialog no owner frame. The dialog is modal, so the handler
            // returns only after it is closed.
            JOptionPane.showMessageDialog(null,
                    java.util.ResourceBundle.getBundle("Bundle").getString("data_transfer_successful"),
                    java.util.ResourceBundle.getBundle("Bundle").getString("please_note"),
                    JOptionPane.PLAIN_MESSAGE);
        } else {
            JOptionPane.showMessageDialog(null,
                    java.util.ResourceBundle.getBundle("Bundle").getString("error_during_data_transfer"),
                    java.util.ResourceBundle.getBundle("Bundle").getString("error"),
                    JOptionPane.ERROR_MESSAGE);
        }
    }//GEN-LAST:event_btnApplyActionPerformed

    private void btnResetActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnResetActionPerformed
        // getInformation moves the sliders, and their listeners refresh the cached values and
        // labels. If the read fails, the sliders keep their unapplied positions.
        getInformation();
    }//GEN-LAST:event_btnResetActionPerformed

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JButton btnApply;
    private javax.swing.JButton btnCloudStart;
    private javax.swing.JButton btnReset;
    /**
     * The checkbox's state decides whether apply sends all three settings or only a clouds per day
     * value of 0.
     */
    private javax.swing.JCheckBox chbCloudSim;
    private javax.swing.JLabel lbCloudDimming;
    private javax.swing.JLabel lbCloudDimmingText;
    private javax.swing.JLabel lbCloudDuration;
    private javax.swing.JLabel lbCloudDurationText;
    private javax.swing.JLabel lbCloudSim;
    private javax.swing.JLabel lbCloudStart;
    private javax.swing.JLabel lbCloudsDay;
    private javax.swing.JLabel lbCloudsDayText;
    private javax.swing.JSlider slCloudDimming;
    /**
     * The duration slider has 101 positions for 61 whole seconds, so some neighbouring positions
     * share a value: positions 1 and 2 give 0.6 and 1.2, and both round to 1 second.
     */
    private javax.swing.JSlider slCloudDuration;
    private javax.swing.JSlider slCloudsDay;
    // End of variables declaration//GEN-END:variables
}
