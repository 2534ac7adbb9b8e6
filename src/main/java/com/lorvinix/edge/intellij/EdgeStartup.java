/*
 * Runs each time a project opens. It starts a background auto-connect and the update check, then
 * polls the runner's mode every 10 seconds. The project's EdgeProject service is the Disposable
 * parent for both the poll and the trust listener, so closing the project cancels the poll and
 * disconnects the listener.
 */
package com.lorvinix.edge.intellij;

import com.intellij.ide.trustedProjects.TrustedProjectsListener;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.DumbAware;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.startup.StartupActivity;
import com.intellij.openapi.util.Disposer;
import com.intellij.util.concurrency.AppExecutorUtil;

import java.util.concurrent.TimeUnit;

/**
 * 프로젝트가 열릴 때 실행 — 자동 로컬 연결, 새 버전 확인 시작, 10초마다 모드 재동기화,
 * 프로젝트가 신뢰되면 다시 자동 연결.
 */
public final class EdgeStartup implements StartupActivity, DumbAware {
    @Override public void runActivity(Project project) {
        // Connecting runs on a pooled thread so the startup activity does not wait for it.
        ApplicationManager.getApplication().executeOnPooledThread(() -> EdgeProject.get(project).runner().autoConnect());

        // 새 버전 확인 시작
        EdgeUpdate.start();

        // 10초마다 모드 재동기화, 프로젝트 서비스가 해제되면 취소
        var watcher = AppExecutorUtil.getAppScheduledExecutorService().scheduleWithFixedDelay(() -> EdgeProject.get(project).runner().refreshMode(), 10, 10, TimeUnit.SECONDS);
        // cancel(false) stops future runs without interrupting a refreshMode that is already
        // running.
        Disposer.register(EdgeProject.get(project), () -> watcher.cancel(false));

        // 이 프로젝트가 신뢰되면 다시 자동 연결
        ApplicationManager.getApplication().getMessageBus().connect(EdgeProject.get(project)).subscribe(TrustedProjectsListener.TOPIC, new TrustedProjectsListener() {
            // The application bus reports trust for any project, so only this activity's own
            // project, matched by identity, triggers a reconnect.
            @Override public void onProjectTrusted(Project p) {
                if (p == project) ApplicationManager.getApplication().executeOnPooledThread(() -> EdgeProject.get(project).runner().autoConnect());
            }
        });
    }
}
