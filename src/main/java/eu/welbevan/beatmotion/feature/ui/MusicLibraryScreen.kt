package eu.welbevan.beatmotion.feature.ui

import android.Manifest
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import eu.welbevan.beatmotion.R
import eu.welbevan.beatmotion.data.repository.LibraryTrack
import eu.welbevan.beatmotion.data.repository.MusicLibraryRepository

/** The device's music with a search; a chosen track (or a picked file) becomes the song. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MusicLibraryScreen(
    library: MusicLibraryRepository,
    onBack: () -> Unit,
    onTrackChosen: (Uri) -> Unit,
    onFilePicked: (Uri) -> Unit,
) {
    val context = LocalContext.current
    val permission = if (Build.VERSION.SDK_INT >= 33) Manifest.permission.READ_MEDIA_AUDIO else Manifest.permission.READ_EXTERNAL_STORAGE
    var granted by remember {
        mutableStateOf(ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED)
    }
    val askAccess = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted = it }
    val pickFile = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri -> uri?.let(onFilePicked) }
    var tracks by remember { mutableStateOf<List<LibraryTrack>?>(null) }
    var query by rememberSaveable { mutableStateOf("") }
    LaunchedEffect(granted) { if (granted) tracks = library.tracks() }

    Scaffold(
        topBar = {
            TopAppBar(
                title = ComposableSingletons.MusicLibraryScreen.title,
                navigationIcon = { IconButton(onClick = onBack, content = ComposableSingletons.MusicLibraryScreen.backIcon) },
            )
        },
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding).padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            if (!granted) {
                Text(stringResource(R.string.music_no_access), style = MaterialTheme.typography.titleMedium)
                Text(stringResource(R.string.music_no_access_hint), style = MaterialTheme.typography.bodyMedium)
                Button(onClick = { askAccess.launch(permission) }, content = ComposableSingletons.MusicLibraryScreen.allowAccessLabel)
                OutlinedButton(onClick = { pickFile.launch(arrayOf("audio/*")) }, content = ComposableSingletons.MusicLibraryScreen.noAccessPickFilesLabel)
                return@Column
            }
            OutlinedTextField(
                value = query,
                onValueChange = { query = it },
                modifier = Modifier.fillMaxWidth(),
                placeholder = ComposableSingletons.MusicLibraryScreen.searchHint,
                leadingIcon = ComposableSingletons.MusicLibraryScreen.searchIcon,
                singleLine = true,
            )
            OutlinedButton(onClick = { pickFile.launch(arrayOf("audio/*")) }, content = ComposableSingletons.MusicLibraryScreen.pickFilesLabel)
            val all = tracks ?: return@Column
            val shown = library.filter(all, query)
            when {
                all.isEmpty() -> Text(stringResource(R.string.music_none_on_device))
                shown.isEmpty() -> Text(stringResource(R.string.music_nothing_found))
                else -> {
                    val content = TrackItemContent(shown, onTrackChosen)
                    LazyColumn(Modifier.fillMaxSize()) {
                        items(
                            count = shown.size,
                            key = ItemKeyAt({ (it as LibraryTrack).uri }, shown),
                            contentType = ItemContentTypeAt(NullItemKey, shown),
                        ) { i -> content(this, i) }
                    }
                }
            }
        }
    }
}

/** One track: title and artist, its length at the right. */
@Composable
internal fun TrackRow(track: LibraryTrack, onClick: () -> Unit) {
    Row(Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(track.title, style = MaterialTheme.typography.bodyLarge, maxLines = 1, overflow = TextOverflow.Ellipsis)
            track.artist?.let { Text(it, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant, maxLines = 1) }
        }
        Text(formatDuration(track.durationMs), style = MaterialTheme.typography.bodySmall)
    }
}
