/*
 * Renders the doctor consultation screen: a scrolling list of the user's past consultations, a
 * refresh action, a guest notice and a dialog for sending a new consultation. ConsultationScreen
 * owns all state as remembered MutableState holders plus one coroutine scope, and passes them down
 * to the helpers, which write to them directly. Loading goes through refreshConsultations, which
 * fetches doctors and then history and publishes both only if both succeed. Sending goes through
 * submitConsultation, which closes the dialog on success and then calls refreshConsultations
 * again. The card, notice and banner composables only read what they are given.
 */
package com.calrenex.capture.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calrenex.capture.data.AccountStore
import com.calrenex.capture.data.ConsultationService
import com.calrenex.capture.data.DoctorSummary
import com.calrenex.capture.data.LocalCapture
import com.calrenex.capture.data.LocalCaptureStore
import com.calrenex.capture.data.UserConsultation
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
fun ConsultationScreen(modifier: Modifier = Modifier) {
  val context = LocalContext.current
  // Service and account store are built once for this screen's time in composition, so
  // recompositions reuse the same instances.
  val service = remember { ConsultationService(context) }
  val accountStore = remember { AccountStore(context) }
  val scope = rememberCoroutineScope()
  // These holders are shared with the helpers below and passed as MutableState rather than as
  // values, so the helpers can write to them and trigger recomposition.
  val doctors = remember { mutableStateOf<List<DoctorSummary>>(emptyList()) }
  val history = remember { mutableStateOf<List<UserConsultation>>(emptyList()) }
  val loading = remember { mutableStateOf(true) }
  val error = remember { mutableStateOf<String?>(null) }
  val showNew = remember { mutableStateOf(false) }
  // The session is read once and not re-read on recomposition, so signing in elsewhere only
  // changes the guest notice when the screen is composed anew.
  val session = remember { accountStore.session() }

  // Keyed on Unit, the first load runs once when the screen enters composition;
  // refreshConsultations launches its own job in scope, so this effect returns at once.
  LaunchedEffect(Unit) {
    refreshConsultations(scope, service, loading, error, doctors, history)
  }

  LazyColumn(
    modifier = modifier
      .fillMaxSize()
      .background(MaterialTheme.colorScheme.background)
      .statusBarsPadding()
      .navigationBarsPadding(),
    contentPadding = PaddingValues(20.dp),
    verticalArrangement = Arrangement.spacedBy(14.dp),
  ) {
    item {
      ConsultationActions(
        scope = scope,
        service = service,
        loading = loading,
        error = error,
        doctors = doctors,
        history = history,
      )
    }
    // A missing session and a guest session both show the notice.
    if (session == null || session.isGuest) item { GuestNotice() }
    item { NewConsultationButton(showNew) }
    // The banner shows alongside whatever history is already in state, because a failed refresh
    // leaves the previous lists untouched.
    error.value?.let { item { ErrorBanner(it) } }
    // During a refresh the loading row appears above the old items; the empty notice appears only
    // once loading has finished and the list is still empty.
    if (loading.value) {
      item { LoadingNotice() }
    } else if (history.value.isEmpty()) {
      item { EmptyHistoryNotice() }
    }
    // Items are keyed by id, so ids must be unique within the list, since LazyColumn rejects
    // duplicate keys.
    items(history.value, key = { it.id }) { consultation -> UserConsultationCard(consultation) }
  }

  if (showNew.value) {
    NewConsultationDialog(
      doctors = doctors.value,
      onDismiss = { showNew.value = false },
      onSubmit = { doctorId, question, captures, done ->
        scope.launch {
          // The dialog hears back through done, where null means sent and a string is an error to
          // show; the job runs in the screen's scope, so it is cancelled if the screen leaves
          // composition.
          submitConsultation(
            service = service,
            doctorId = doctorId,
            question = question,
            captures = captures,
            context = context,
            done = done,
            showNew = showNew,
            scope = scope,
            loading = loading,
            error = error,
            doctors = doctors,
            history = history,
          )
        }
      },
    )
  }
}

@Composable
private fun UserConsultationCard(consultation: UserConsultation) {
  Surface(
    modifier = Modifier.fillMaxWidth(),
    shape = RoundedCornerShape(10.dp),
    color = MaterialTheme.colorScheme.surface,
    tonalElevation = 1.dp,
  ) {
    Column(
      modifier = Modifier.padding(15.dp),
      verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
      Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top,
      ) {
        // A blank doctor name falls back to a placeholder label.
        Text(consultation.doctorName.ifBlank { "待分配医生" }, fontWeight = FontWeight.SemiBold)
        Text(
          if (consultation.answered) "医生已回复" else "等待回复",
          color = if (consultation.answered) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.tertiary,
          fontSize = 12.sp,
          fontWeight = FontWeight.SemiBold,
        )
      }
      // Blank questions are left out rather than drawn as an empty line.
      if (consultation.question.isNotBlank()) {
        Text(consultation.question, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp)
      }
      Text(formatConsultationTime(consultation.createdAt), color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 11.sp)
      // The reply box is drawn only for answered consultations.
      if (consultation.answered) {
        Surface(shape = RoundedCornerShape(7.dp), color = MaterialTheme.colorScheme.primaryContainer) {
          AnsweredLabel(consultation)
        }
      }
    }
  }
}

@Composable
private fun NewConsultationDialog(
  doctors: List<DoctorSummary>,
  onDismiss: () -> Unit,
  onSubmit: (String, String, List<LocalCapture>, (String?) -> Unit) -> Unit,
) {
  val context = LocalContext.current
  // Captures are listed once per showing of the dialog and capped at the first ten the store
  // returns, in the store's order.
  val availableCaptures = remember { LocalCaptureStore.list(context).take(10) }
  // Delegates to the overload that also takes the capture list.
  NewConsultationDialog(doctors, availableCaptures, onDismiss, onSubmit)
}

fun formatConsultationTime(value: String): String {
  // Blank input gets a fixed placeholder instead of a parse attempt.
  if (value.isBlank()) return "时间未标注"
  // A value Instant.parse accepts is shown in the device's time zone to the minute. Any other
  // value, such as a local date-time with no zone, falls back to its first 16 characters with the
  // separator T turned into a space, which keeps the date, hours and minutes when the value is
  // ISO-shaped.
  return runCatching {
    DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")
      .withZone(ZoneId.systemDefault())
      .format(Instant.parse(value))
  }.getOrElse { value.take(16).replace('T', ' ') }
}

// Loads doctors and history together; either failure reports a single error message.
private fun refreshConsultations(
  scope: CoroutineScope,
  service: ConsultationService,
  loading: MutableState<Boolean>,
  error: MutableState<String?>,
  doctors: MutableState<List<DoctorSummary>>,
  history: MutableState<List<UserConsultation>>,
) {
  // Both flags are set before the launch. As a result, the loading row and the disabled refresh
  // button appear right away, and any stale error disappears.
  loading.value = true
  error.value = null
  scope.launch {
    runCatching {
      // history is only requested after doctors returns, and a failure in either call leaves both
      // lists at their previous values.
      service.doctors() to service.history()
    }.onSuccess { (loadedDoctors, loadedHistory) ->
      doctors.value = loadedDoctors
      history.value = loadedHistory
    }.onFailure { error.value = it.message ?: "问诊资料读取失败" }
    // This runs after both success and failure, so the refresh button is re-enabled either way.
    loading.value = false
  }
}

private suspend fun submitConsultation(
  service: ConsultationService,
  doctorId: String,
  question: String,
  captures: List<LocalCapture>,
  context: Context,
  done: (String?) -> Unit,
  showNew: MutableState<Boolean>,
  scope: CoroutineScope,
  loading: MutableState<Boolean>,
  error: MutableState<String?>,
  doctors: MutableState<List<DoctorSummary>>,
  history: MutableState<List<UserConsultation>>,
) {
  // A failure, such as the sign-in message for a guest, stays in the dialog as its error.
  runCatching { service.submit(doctorId, question, captures) }
    .onSuccess {
      // The dialog is told of success before showNew hides it.
      done(null)
      showNew.value = false
      Toast.makeText(context, "问诊已发送", Toast.LENGTH_SHORT).show()
      // The list reloads after sending so the new consultation appears; the reload also clears any
      // earlier error banner.
      refreshConsultations(scope, service, loading, error, doctors, history)
    }
    .onFailure { done(it.message ?: "问诊提交失败") }
}

@Composable
private fun ConsultationActions(
  scope: CoroutineScope,
  service: ConsultationService,
  loading: MutableState<Boolean>,
  error: MutableState<String?>,
  doctors: MutableState<List<DoctorSummary>>,
  history: MutableState<List<UserConsultation>>,
) {
  Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
    Text("医生问诊", fontSize = 26.sp, fontWeight = FontWeight.SemiBold)
    // Disabled while loading, so this button cannot start a second refresh during one already in
    // flight.
    OutlinedButton(onClick = { refreshConsultations(scope, service, loading, error, doctors, history) }, enabled = !loading.value) {
      Text("刷新")
    }
  }
}

@Composable
private fun GuestNotice() {
  Surface(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(10.dp), color = MaterialTheme.colorScheme.secondaryContainer) {
    Text(
      "当前未登录手机号账号：可查看医生，发起问诊前请先在“设置 → 账号设置”登录。",
      modifier = Modifier.padding(14.dp),
      fontSize = 13.sp,
    )
  }
}

@Composable
private fun NewConsultationButton(showNew: MutableState<Boolean>) {
  // This only opens the dialog; it is closed by the dialog's dismiss or by a successful submit.
  Button(onClick = { showNew.value = true }, modifier = Modifier.fillMaxWidth()) { Text("新建问诊") }
}

@Composable
internal fun ErrorBanner(message: String) {
  // Here the message is whatever the failed load reported, or the fallback text when that had no
  // message.
  Surface(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(10.dp), color = MaterialTheme.colorScheme.errorContainer) {
    Text(message, modifier = Modifier.padding(14.dp), color = MaterialTheme.colorScheme.onErrorContainer, fontSize = 13.sp)
  }
}

@Composable
private fun LoadingNotice() {
  Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
    CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.dp)
    Text("正在读取问诊记录…", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp)
  }
}

@Composable
private fun EmptyHistoryNotice() {
  Text("还没有问诊记录。点击“新建问诊”向医生咨询。", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp)
}

@Composable
private fun AnsweredLabel(consultation: UserConsultation) {
  // Shows the reply after a fixed prefix; the card calls this only for answered consultations.
  Text("医生回复：${consultation.reply}", modifier = Modifier.padding(10.dp), fontSize = 13.sp)
}
