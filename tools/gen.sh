# Regenerates the flat dependency list for pom.xml: cd tools && bash gen.sh, then paste deps.xml into <dependencies>.
cd "$(dirname "$0")"; KOTLIN=${KOTLIN:-2.1.0}; COROUTINES=${COROUTINES:-1.8.1}
export GPINS="androidx.core:core=1.13.1 androidx.test:monitor=1.8.0 androidx.test:core=1.7.0 androidx.test:runner=1.7.0 androidx.test.ext=1.3.0 androidx.test.espresso=3.7.0 androidx.test.services=1.6.0 com.google.guava:guava=33.7.2-jre com.google.guava:failureaccess=1.0.3 androidx.compose.ui=1.7.6 androidx.compose.foundation=1.7.6 androidx.compose.animation=1.7.6 androidx.compose.runtime=1.7.6 androidx.compose.material:material=1.7.6 androidx.compose.material3=1.3.1 androidx.lifecycle=2.8.7 androidx.activity=1.9.3 androidx.navigation=2.8.5 androidx.media3=1.8.0 org.jetbrains.kotlin:kotlin-stdlib=$KOTLIN org.jetbrains.kotlinx:kotlinx-coroutines=$COROUTINES"
export EXCL="org.jetbrains.kotlin:kotlin-stdlib-common org.jetbrains.kotlin:kotlin-stdlib-jdk7 org.jetbrains.kotlin:kotlin-stdlib-jdk8"
MAIN="io.coil-kt:coil-compose:2.7.0 androidx.activity:activity-compose:1.9.3 androidx.compose.material3:material3-android:1.3.1 androidx.compose.material:material-icons-extended-android:1.7.6 androidx.compose.ui:ui-android:1.7.6 androidx.navigation:navigation-compose:2.8.5 androidx.lifecycle:lifecycle-runtime-compose-android:2.8.7 androidx.lifecycle:lifecycle-viewmodel-compose-android:2.8.7 androidx.media3:media3-exoplayer:1.8.0 androidx.media3:media3-exoplayer-hls:1.8.0 org.jetbrains.kotlinx:kotlinx-coroutines-android:$COROUTINES"
TEST="androidx.compose.ui:ui-test-junit4-android:1.7.6 androidx.compose.ui:ui-test-manifest:1.7.6"
python3 closure.py $MAIN > main.tsv 2>main.err
python3 closure.py $MAIN $TEST > all.tsv 2>all.err
python3 gendeps.py > deps.xml
