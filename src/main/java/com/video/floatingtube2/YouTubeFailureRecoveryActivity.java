/*
 * Base activity that handles YouTube player initialization failures, while subclasses supply the
 * player provider. A recoverable error shows the library's error dialog under a fixed request
 * code, and the return of that request initializes the player again with the API key. Any other
 * error shows a toast built from the result.
 */
package com.video.floatingtube2;

import android.content.Intent;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;

import unnamed.ApiKeys;

public abstract class YouTubeFailureRecoveryActivity extends AppCompatActivity
      implements YouTubePlayer.OnInitializedListener {

   /**
    * Links the error dialog to the retry performed in onActivityResult.
    */
   private static final int RECOVERY_DIALOG_REQUEST = 1;

   @Override
   public void onInitializationFailure(YouTubePlayer.Provider provider,
                                       YouTubeInitializationResult result) {
      // YouTube error
      if (result.isUserRecoverableError()) {
         result.getErrorDialog(this, RECOVERY_DIALOG_REQUEST).show();
      } else {
         // The result's text fills the placeholder in the error string.
         String errorMessage = String.format(
               getString(R.string.error_youtube_fragment_player),
               result.toString());
         Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
      }
   }

   // Lidar com o resultado do retorno da recuperação de erros
   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data) {
      if (requestCode == RECOVERY_DIALOG_REQUEST) {
         // Retries for every result code of the recovery request, including a dismissed dialog,
         // passing this activity as the listener again.
         createPlayerProvider().initialize(ApiKeys.getApiKey(getApplicationContext()), this);
      }
   }

   /**
    * Called on each retry to get the provider to initialize.
    */
   protected abstract YouTubePlayer.Provider createPlayerProvider();
}
